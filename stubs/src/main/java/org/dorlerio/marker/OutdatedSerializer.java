// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.marker;

import lombok.Value;
import lombok.With;

import java.util.UUID;

/**
 * Says that an LST needs a newer serializer than the one reading it.
 */
@Value
@With
public class OutdatedSerializer implements Marker {
    UUID id;
    String requiredVersion;
    String serializerVersion;
}
