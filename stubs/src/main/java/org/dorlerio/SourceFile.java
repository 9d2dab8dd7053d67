// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio;

import java.nio.file.Path;
import java.util.function.Predicate;

public interface SourceFile extends Tree {
    Path getSourcePath();

    <T extends SourceFile> T withSourcePath(Path path);

    /**
     * The source text. A stand-in tree that keeps no text prints nothing.
     */
    default String printAll() {
        return "";
    }

    /**
     * The number of elements of this tree that the predicate accepts. A stand-in tree has only
     * itself and its markers.
     */
    default long getWeight(Predicate<Object> uniqueIdentity) {
        long weight = uniqueIdentity.test(this) ? 1 : 0;
        for (Object marker : getMarkers().getMarkers()) {
            if (uniqueIdentity.test(marker)) {
                weight++;
            }
        }
        return weight;
    }
}
