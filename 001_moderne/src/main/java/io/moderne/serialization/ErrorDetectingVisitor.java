/*
 * Walks a tree and raises a caller-owned flag when any visited marker is a Markup.Error. The
 * visitor never clears the flag, so the caller creates it, runs the visit and then reads it.
 */
package io.moderne.serialization;

import java.util.concurrent.atomic.AtomicBoolean;

import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markup;

final class ErrorDetectingVisitor extends TreeVisitor<Tree, Integer> {
    private AtomicBoolean errorFlag;

    /**
     * The flag is shared, not copied, so the caller sees every set made here.
     */
    ErrorDetectingVisitor(final AtomicBoolean error) {
        this.errorFlag = error;
    }

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer integer) {
        if (marker instanceof Markup.Error) {
            this.errorFlag.set(true);
        }
        // Delegating afterwards keeps the normal marker visit, so detection never alters the
        // result.
        return super.visitMarker(marker, integer);
    }
}
