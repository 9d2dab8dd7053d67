/*
 * Mutates markers in place so each BackReference takes the content of the result it points to.
 * Each MavenResolutionResult marker is first indexed with its reachable parents and modules, then
 * resolved. The index and visited set live as long as the resolver. MetadataPostprocessor uses one
 * resolver for all files, so a reference may target a result from an earlier file, while a target
 * first met in a later file fails.
 */
package io.moderne.serialization.processing;

import io.moderne.serialization.BackReference;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.marker.Marker;
import org.dorlerio.maven.MavenVisitor;
import org.dorlerio.maven.tree.MavenResolutionResult;

/**
 * The BackReferenceResolver class is used by the MetadataPostprocessor to resolve {@link BackReference}
 * instances to their counterpart {@link MavenResolutionResult} instances after deserialization.
 */
final class BackReferenceResolver extends MavenVisitor<Integer> {

    private final Map<Integer, MavenResolutionResult> resultsById = new HashMap<>();

    /**
     * Identity-based, so each result object is resolved once, which also ends parent and module
     * cycles.
     */
    private final Set<MavenResolutionResult> visited = Collections.newSetFromMap(new IdentityHashMap<>());

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer integer) {
        if (marker instanceof MavenResolutionResult) {
            MavenResolutionResult mrr = (MavenResolutionResult) marker;
            register(mrr);
            resolve(mrr);
        }
        // Returned as is; resolution changes the marker in place.
        return (M) marker;
    }

    private void register(@Nullable MavenResolutionResult mrr) {
        // Back references are never indexed, only the results they can point to.
        if (mrr == null || mrr instanceof BackReference) {
            return;
        }
        // The first result with a managed reference wins, and recursion stops at an id already
        // seen.
        if (!resultsById.containsKey(mrr.getManagedReference())) {
            resultsById.put(mrr.getManagedReference(), mrr);
            register(mrr.getParent());
            for (MavenResolutionResult module : mrr.getModules()) {
                register(module);
            }
        }
    }

    private MavenResolutionResult resolve(@Nullable MavenResolutionResult mrr) {
        if (mrr == null) {
            return null;
        }
        if (!visited.add(mrr)) {
            return mrr;
        }

        if (mrr instanceof BackReference) {
            Integer reference = ((BackReference) mrr).getReference();
            MavenResolutionResult result;
            // A reference with no indexed result throws, e.g. reference 7 when no indexed result
            // has managed reference 7.
            if ((result = resultsById.get(reference)) == null) {
                throw new IllegalStateException("Unknown back reference found: " + reference);
            }
            // Takes on the target's id, POM and dependencies, with the target's modules and parent
            // resolved in turn.
            mrr.unsafeSet(
                    result.getId(),
                    result.getPom(),
                    ListUtils.map(result.getModules(), this::resolve),
                    resolve(result.getParent()),
                    result.getDependencies()
            );
        } else {
            mrr.unsafeSetModules(ListUtils.map(mrr.getModules(), this::resolve));
            mrr.unsafeSetParent(resolve(mrr.getParent()));
        }
        return mrr;
    }
}
