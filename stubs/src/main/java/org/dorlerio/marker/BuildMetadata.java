// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.marker;

import lombok.Value;
import lombok.With;

import java.util.Map;
import java.util.UUID;

@Value
@With
public class BuildMetadata implements Marker {
    UUID id;
    Map<String, String> metadata;
}
