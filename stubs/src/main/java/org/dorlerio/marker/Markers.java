// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.marker;

import lombok.Value;
import lombok.With;
import org.dorlerio.Tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.BinaryOperator;

/**
 * The markers of one tree: an immutable list, copied on each change.
 */
@Value
@With
public class Markers {
    public static final Markers EMPTY = new Markers(Tree.randomId(), Collections.emptyList());

    java.util.UUID id;
    List<Marker> markers;

    public static Markers build(List<? extends Marker> markers) {
        return new Markers(Tree.randomId(), new ArrayList<>(markers));
    }

    public Markers add(Marker marker) {
        List<Marker> added = new ArrayList<>(markers);
        added.add(marker);
        return withMarkers(added);
    }

    /**
     * Adds the marker unless one of the same class is there already.
     */
    public Markers addIfAbsent(Marker marker) {
        return findFirst(marker.getClass()).isPresent() ? this : add(marker);
    }

    /**
     * Replaces each marker of the identity's class with {@code remap(existing, identity)}, or adds
     * the identity when there is none.
     */
    @SuppressWarnings("unchecked")
    public <M extends Marker> Markers computeByType(M identity, BinaryOperator<M> remap) {
        List<Marker> computed = new ArrayList<>(markers.size() + 1);
        boolean found = false;
        for (Marker m : markers) {
            if (m.getClass() == identity.getClass()) {
                computed.add(remap.apply((M) m, identity));
                found = true;
            } else {
                computed.add(m);
            }
        }
        if (!found) {
            computed.add(identity);
        }
        return withMarkers(computed);
    }

    public <M extends Marker> Optional<M> findFirst(Class<M> markerType) {
        return markers.stream().filter(markerType::isInstance).map(markerType::cast).findFirst();
    }
}
