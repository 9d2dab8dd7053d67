// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.hcl.tree;

import lombok.Value;
import lombok.With;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;

public interface Hcl extends Tree {
    @Value
    @With
    class ConfigFile implements Hcl, SourceFile {
        UUID id;
        Path sourcePath;
        Markers markers;
    }
}
