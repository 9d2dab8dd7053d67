/*
 * Replaces each MavenResolutionResult marker with a copy that passes null as its second
 * constructor argument, then copies its modules and parent in the same way. Copies are kept by
 * identity in a map. A result reached several times, for example as one project's module and
 * another's parent, therefore maps to one copy, and reference cycles end.
 */
package io.moderne.serialization.dedup;

import java.util.IdentityHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.marker.Marker;
import org.dorlerio.maven.MavenVisitor;
import org.dorlerio.maven.tree.MavenResolutionResult;

public final class ResolutionResultCopier extends MavenVisitor<Integer> {

    private final Map<MavenResolutionResult, MavenResolutionResult> copies =
            new IdentityHashMap<>();

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer p) {
        if (marker instanceof MavenResolutionResult) {
            MavenResolutionResult copied = copy((MavenResolutionResult) marker);
            if (copied != marker) {
                return (M) copied;
            }
        }
        return (M) marker;
    }

    @SuppressWarnings("DataFlowIssue")
    private MavenResolutionResult copy(@Nullable MavenResolutionResult mrr) {
        if (mrr == null) {
            return null;
        }
        MavenResolutionResult existing = copies.get(mrr);
        if (existing != null) {
            return existing;
        }
        MavenResolutionResult copy = new MavenResolutionResult(
                mrr.getId(),
                null,
                mrr.getPom(),
                mrr.getModules(),
                mrr.getParent(),
                mrr.getDependencies(),
                mrr.getMavenSettings(),
                mrr.getActiveProfiles(),
                mrr.getUserProperties());
        // The copy is stored before recursing, so a module whose parent is this result finds it
        // here instead of copying again.
        copies.put(mrr, copy);
        // The constructor took the original modules and parent; these are then replaced by their
        // copies.
        copy.unsafeSetModules(ListUtils.map(mrr.getModules(), this::copy));
        copy.unsafeSetParent(copy(mrr.getParent()));
        return copy;
    }
}
