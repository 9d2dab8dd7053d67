/*
 * Rewrites Java trees so that each JavaType is swapped for a shared variant from the
 * JavaTypeVariants pool, handing all type matching to a TypeVariantDeduplicator. JavaSourceSet
 * markers are rewritten the same way: their classpath and their gav-to-types lists are both run
 * through the deduplicator. Each rewritten marker is remembered in a map that the caller may
 * supply, an identity map by default. A source set seen again is therefore returned from that map
 * rather than matched again. resetCaches empties both the deduplicator's caches and that map.
 */
package io.moderne.serialization.dedup;

import io.moderne.serialization.JavaTypeVariants;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.java.JavaVisitor;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.Marker;

/**
 * Visitor that de-duplicates {@link JavaType}s, including those referenced by
 * {@link org.dorlerio.java.marker.JavaSourceSet} markers.
 */
public final class CachingJavaVisitor extends JavaVisitor<Integer> {
    private final TypeVariantDeduplicator deduplicator;
    private final Map<Marker, Marker> rewrittenMarkers;

    public CachingJavaVisitor(JavaTypeVariants multiRepositoryJavaTypeCache) {
        this(multiRepositoryJavaTypeCache, new IdentityHashMap<>());
    }

    public CachingJavaVisitor(JavaTypeVariants multiRepositoryJavaTypeCache, Map<Marker, Marker> markerRewrites) {
        this.deduplicator = new TypeVariantDeduplicator(multiRepositoryJavaTypeCache);
        this.rewrittenMarkers = markerRewrites;
    }

    /**
     * Clears the type deduplication caches and the cache of rewritten markers.
     */
    public final void resetCaches() {
        deduplicator.clearCaches();
        rewrittenMarkers.clear();
    }

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer integer) {
        if (marker instanceof JavaSourceSet) {
            // A marker rewritten before is returned from the map, so repeats of one source set
            // share a single rewritten instance.
            M rewritten = (M) rewrittenMarkers.get(marker);
            if (rewritten != null) {
                return rewritten;
            }
            JavaSourceSet sourceSet = (JavaSourceSet) marker;
            // Each classpath entry becomes its canonical variant; the new source set is built from
            // the copy, not changed in place.
            JavaSourceSet cached = sourceSet
                    .withClasspath(ListUtils.map(sourceSet.getClasspath(), fq -> (JavaType.FullyQualified) deduplicator.visit(fq, 0)));

            Map<String, List<JavaType.FullyQualified>> gavToTypes = cached.getGavToTypes();
            // With an empty map there is nothing to rewrite, so no new map is built and
            // withGavToTypes is skipped.
            if (!gavToTypes.isEmpty()) {
                // LinkedHashMap keeps the coordinates in the order the source map gives them.
                Map<String, List<JavaType.FullyQualified>> typesByCoordinates = new LinkedHashMap<>(gavToTypes.size());
                for (Map.Entry<String, List<JavaType.FullyQualified>> entry : gavToTypes.entrySet()) {
                    List<JavaType.FullyQualified> gavTypes = ListUtils.map(entry.getValue(), fq -> (JavaType.FullyQualified) deduplicator.visit(fq, 0));
                    typesByCoordinates.put(entry.getKey(), gavTypes);
                }
                cached = cached.withGavToTypes(typesByCoordinates);
            }

            // Keyed by the original marker, so the lookup above finds it on the next visit.
            rewrittenMarkers.put(marker, cached);
            return (M) cached;
        }
        // Markers of any other kind pass through unchanged.
        return (M) marker;
    }

    @Override
    public @Nullable JavaType visitType(@Nullable JavaType javaType, Integer p) {
        // The visitor's argument is dropped; the deduplicator is always called with 0.
        return deduplicator.visit(javaType, 0);
    }
}
