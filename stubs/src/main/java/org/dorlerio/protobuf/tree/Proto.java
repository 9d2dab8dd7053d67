// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.protobuf.tree;

import lombok.Value;
import lombok.With;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;

public interface Proto extends Tree {
    @Value
    @With
    class Document implements Proto, SourceFile {
        UUID id;
        Path sourcePath;
        Markers markers;
    }
}
