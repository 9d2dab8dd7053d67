// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.marker.ci;

import org.dorlerio.marker.Marker;
import org.jspecify.annotations.Nullable;

import java.util.function.UnaryOperator;

/**
 * The CI system a build runs in.
 */
public interface BuildEnvironment extends Marker {
    /**
     * The stand-in recognises no CI system, so it always answers that there is none.
     */
    static @Nullable BuildEnvironment build(UnaryOperator<String> environment) {
        return null;
    }
}
