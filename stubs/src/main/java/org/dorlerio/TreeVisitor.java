// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio;

import org.dorlerio.internal.ListUtils;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markers;
import org.jspecify.annotations.Nullable;

/**
 * Walks a tree: the node is handed to its own {@code accept}, then its markers are visited.
 */
public abstract class TreeVisitor<T extends Tree, P> {
    @SuppressWarnings("unchecked")
    public @Nullable T defaultValue(@Nullable Tree tree, P p) {
        return (T) tree;
    }

    public @Nullable T visit(@Nullable Tree tree, P p) {
        if (tree == null) {
            return defaultValue(null, p);
        }
        T t = tree.accept(this, p);
        return t == null ? null : t.withMarkers(visitMarkers(t.getMarkers(), p));
    }

    public T visitNonNull(Tree tree, P p) {
        T t = visit(tree, p);
        if (t == null) {
            throw new IllegalStateException("Expected visit to return a non-null tree");
        }
        return t;
    }

    public P reduce(Tree tree, P p) {
        visit(tree, p);
        return p;
    }

    public Markers visitMarkers(@Nullable Markers markers, P p) {
        if (markers == null || markers == Markers.EMPTY) {
            return Markers.EMPTY;
        }
        return markers.withMarkers(ListUtils.map(markers.getMarkers(), m -> visitMarker(m, p)));
    }

    @SuppressWarnings("unchecked")
    public <M extends Marker> M visitMarker(Marker marker, P p) {
        return (M) marker;
    }
}
