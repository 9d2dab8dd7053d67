// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.marker;

import lombok.Value;
import lombok.With;

import java.util.UUID;

/**
 * The blob id and file mode of a source file in the HEAD commit's tree.
 */
@Value
@With
public class GitTreeEntry implements Marker {
    UUID id;
    String objectId;
    int fileMode;
}
