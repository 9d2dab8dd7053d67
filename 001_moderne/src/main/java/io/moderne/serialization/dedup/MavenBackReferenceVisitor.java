/*
 * Numbers each MavenResolutionResult marker it meets and turns every later encounter of a numbered
 * result into a shared BackReference. deduplicate stamps the number on the result itself before
 * walking its modules and parent. A module whose parent is the result still being processed
 * therefore sees the stamp and becomes a back reference, so the walk does not recurse again.
 */
package io.moderne.serialization.dedup;

import io.moderne.serialization.BackReference;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.marker.Marker;
import org.dorlerio.maven.MavenVisitor;
import org.dorlerio.maven.tree.MavenResolutionResult;

/**
 * Gives each MavenResolutionResult a managed reference number on its first visit, and
 * replaces results that already carry a managed reference with a back reference.
 */
public final class MavenBackReferenceVisitor extends MavenVisitor<Integer> {
    private int nextReference = 0;
    private final Map<Integer, BackReference> backReferences = new HashMap<>();

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer ctx) {
        if (marker instanceof MavenResolutionResult) {
            return (M) deduplicate((MavenResolutionResult) marker);
        }
        return (M) marker;
    }

    private MavenResolutionResult deduplicate(@Nullable MavenResolutionResult mrr) {
        if (mrr == null) {
            return null;
        }

        Integer maybeBackRef = mrr.getManagedReference();
        if (maybeBackRef != null) {
            // Returns one BackReference instance per number.
            return backReferences.computeIfAbsent(maybeBackRef, BackReference::new);
        }

        // Example: a root with one module whose parent is the root gets 0, the module gets 1, and
        // the module's parent becomes BackReference(0).
        mrr.unsafeSetManagedReference(nextReference++);
        mrr.unsafeSetModules(ListUtils.map(mrr.getModules(), this::deduplicate));
        mrr.unsafeSetParent(deduplicate(mrr.getParent()));

        return mrr;
    }

}
