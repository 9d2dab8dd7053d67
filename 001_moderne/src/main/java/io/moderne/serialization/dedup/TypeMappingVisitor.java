/*
 * Rewrites the Java types in a tree and in the classpaths of JavaSourceSet markers by passing each
 * one through a single shared TypeVisitor, which is built with this visitor as its argument.
 * Rewritten source sets are cached by instance, so repeated markers reuse one result.
 */
package io.moderne.serialization.dedup;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.dorlerio.internal.ListUtils;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.java.JavaVisitor;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.Marker;

/**
 * Runs every visited {@link JavaType}, including the classpath entries of {@link JavaSourceSet} markers,
 * through a {@link TypeVisitor}. Each distinct source set is rewritten only once.
 */
public final class TypeMappingVisitor extends JavaVisitor<Integer> {
    int counter = 0;

    final Map<Integer, JavaType> typesById = new HashMap<>();

    /**
     * Keyed by identity, so two equal but distinct source set instances are each rewritten once.
     */
    private final Map<JavaSourceSet, JavaSourceSet> sourceSetCache = new IdentityHashMap<>();

    private final TypeVisitor typeVisitor = new TypeVisitor(this);

    /**
     * Each classpath entry is visited with context 0 and cast back to FullyQualified.
     */
    @SuppressWarnings({"unchecked", "NullableProblems"})
    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer ctx) {
        // Markers other than source sets are returned unchanged.
        if (!(marker instanceof JavaSourceSet)) {
            return (M) marker;
        }
        //noinspection ConstantConditions
        return (M) sourceSetCache.computeIfAbsent((JavaSourceSet) marker, m -> m.withClasspath(ListUtils.map(m.getClasspath(),
                type -> (JavaType.FullyQualified) typeVisitor.visit(type, 0))));
    }

    /**
     * The incoming ctx is ignored and the type visitor always gets 0. Null types stay null.
     */
    @Override
    public @Nullable JavaType visitType(@Nullable JavaType javaType, Integer ctx) {
        return javaType == null ? null : typeVisitor.visit(javaType, 0);
    }

}
