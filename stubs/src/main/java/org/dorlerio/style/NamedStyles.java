// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.style;

import lombok.Value;
import lombok.With;
import org.dorlerio.marker.Marker;

import java.util.UUID;

/**
 * A named set of formatting styles. The stand-in carries only its names and a description.
 */
@Value
@With
public class NamedStyles implements Marker {
    UUID id;
    String name;
    String displayName;
    String description;
}
