// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.marker;

import lombok.Value;
import lombok.With;
import org.dorlerio.Tree;

import java.util.UUID;

/**
 * The operating system the LST was written on, as the running JVM reports it.
 */
@Value
@With
public class OperatingSystemProvenance implements Marker {
    UUID id;
    String name;
    String version;
    String architecture;

    public static OperatingSystemProvenance current() {
        return new OperatingSystemProvenance(Tree.randomId(), System.getProperty("os.name"),
                System.getProperty("os.version"), System.getProperty("os.arch"));
    }
}
