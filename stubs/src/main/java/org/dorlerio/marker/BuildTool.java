// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.marker;

import lombok.Value;
import lombok.With;

import java.util.UUID;

@Value
@With
public class BuildTool implements Marker {
    UUID id;
    Type type;
    String version;

    public enum Type {
        Gradle, Maven, Bazel, DotNet, ModerneCli
    }
}
