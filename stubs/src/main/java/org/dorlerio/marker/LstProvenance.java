// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.marker;

import lombok.Value;
import lombok.With;

import java.time.Instant;
import java.util.UUID;

/**
 * Which tool wrote an LST, in which versions, and when.
 */
@Value
@With
public class LstProvenance implements Marker {
    UUID id;
    Type buildToolType;
    String buildToolVersion;
    String lstSerializerVersion;
    Instant timestamp;

    public enum Type {
        Gradle, Maven, Bazel, DotNet, Cli, CobolCli
    }
}
