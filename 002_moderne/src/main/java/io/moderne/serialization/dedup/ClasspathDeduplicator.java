package io.moderne.serialization.dedup;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.java.JavaVisitor;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.Marker;

/**
 * Lightweight rewriter to de-duplicate JavaType instances on {@link JavaSourceSet} classpaths
 */
final class ClasspathDeduplicator extends JavaVisitor<Integer> {
    /**
     * Markers already visited, tracked by identity and mapped to their rewritten form; each marker is
     * rewritten only the first time it is seen.
     */
    Map<Object, Object> seenMarkers = new IdentityHashMap<>();

    /**
     * Every type visit in this visitor goes through this delegate, which is given this visitor.
     */
    private CachingTypeVisitor typeDelegate = new CachingTypeVisitor(this);

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer p) {
        // A marker seen before is returned in the form it was rewritten to the first time, rather
        // than rewritten again.
        Object seen = seenMarkers.get(marker);
        if (seen == null) {
            seen = marker;
            if (marker instanceof JavaSourceSet) {
                JavaSourceSet sourceSet = (JavaSourceSet) marker;
                // Only the classpath is rewritten; all other source-set fields are kept.
                seen = sourceSet.withClasspath(
                        ListUtils.map(sourceSet.getClasspath(), fq -> (JavaType.FullyQualified) typeDelegate.visit(fq, 0))
                );
            }
            seenMarkers.put(marker, seen);
        }

        return (M) seen;
    }

    @Override
    public @Nullable JavaType visitType(@Nullable JavaType javaType, Integer integer) {
        // Types are not tracked in seenMarkers; every call goes to the delegate.
        return typeDelegate.visit(javaType, integer);
    }
}
