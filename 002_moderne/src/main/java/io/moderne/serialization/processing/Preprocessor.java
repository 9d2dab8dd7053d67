package io.moderne.serialization.processing;

import io.moderne.serialization.BackReference;
import io.moderne.serialization.JavaTypeVariants;
import io.moderne.serialization.LstFormatVersion;
import io.moderne.serialization.dedup.CachingJavaVisitor;
import io.moderne.serialization.dedup.MavenBackReferenceVisitor;
import io.moderne.serialization.internal.ListMapper;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.groovy.tree.G;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.Marker;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.xml.tree.Xml;

/**
 * Prepares source files for serialization. It runs the preprocessing visitor, deduplicates Maven
 * POM data and, when a type cache is given, routes types through it.
 */
@RequiredArgsConstructor
public final class Preprocessor {
    private final @Nullable JavaTypeVariants typeCache;
    private final LstFormatVersion formatVersion;

    /**
     * Set by createPreprocessor and null until it is called.
     */
    private @Nullable TypeCopier typeCopier;
    private @Nullable CachingJavaVisitor javaVisitor;
    private @Nullable CachingJavaVisitor groovyVisitor;

    public List<SourceFile> preprocess(List<SourceFile> sources) {
        MavenBackReferenceVisitor preprocessingVisitor = new MavenBackReferenceVisitor();
        sources = ListMapper.map("Unable to preprocess", sources,
                file -> (SourceFile) preprocessingVisitor.visitNonNull(file, 0));
        // Only XML documents carrying a MavenResolutionResult get their POM deduplicated. Every
        // other file passes through unchanged, and so does a result the visitor above turned into a
        // back reference: it carries no POM of its own.
        sources = ListMapper.map("Unable to preprocess", sources, m -> {
            if (m instanceof Xml.Document) {
                Optional<MavenResolutionResult> maybeMrr = m.getMarkers().findFirst(MavenResolutionResult.class);
                if (maybeMrr.isPresent() && !(maybeMrr.get() instanceof BackReference)) {
                    m = m.withMarkers(m.getMarkers().computeByType(maybeMrr.get(), (original, result) ->
                            result.withPom(result.getPom().deduplicate())));
                }
            }
            return m;
        });
        // Without a type cache the type rewriting step is skipped entirely.
        if (typeCache != null) {
            sources = ListMapper.map("Unable to preprocess", sources, createPreprocessor());
        }
        return sources;
    }

    /**
     * Returns identity when there is no type cache. Each call replaces typeCopier, javaVisitor
     * and groovyVisitor with fresh instances.
     */
    public UnaryOperator<SourceFile> createPreprocessor() {
        if (typeCache == null) {
            return UnaryOperator.identity();
        }

        typeCopier = new TypeCopier();
        // Shared by the Java and Groovy visitors and the per-file visitors created below.
        IdentityHashMap<Marker, Marker> markersCache = new IdentityHashMap<>();

        javaVisitor = new CachingJavaVisitor(typeCache, markersCache);
        groovyVisitor = new CachingJavaVisitor(typeCache, markersCache);

        return v -> {
            try {
                // Java trees are copied in full. Other files only have their markers copied.
                if (v instanceof J) {
                    v = (SourceFile) typeCopier.visit(v, 0);
                } else {
                    v = v.withMarkers(typeCopier.visitMarkers(v.getMarkers(), 0));
                }
                // G is tested before J because Groovy trees are also J, and they must reach the
                // groovyVisitor rather than the javaVisitor.
                if (v instanceof G) {
                    return (SourceFile) groovyVisitor.visit(v, 0);
                } else if (v instanceof J) {
                    return (SourceFile) javaVisitor.visit(v, 0);
                } else {
                    // Files that are not J get a new visitor that still shares the markers cache.
                    return (SourceFile) v.withMarkers(new CachingJavaVisitor(typeCache, markersCache).visitMarkers(v.getMarkers(), 0));
                }
            } catch (Throwable t) {
                // Any failure is rethrown with the file's path and type attached.
                throw new IllegalStateException("Unable to preprocess " + v.getSourcePath() +
                                                " (source file type is " + v.getClass().getSimpleName() + ")", t);
            }
        };
    }
}
