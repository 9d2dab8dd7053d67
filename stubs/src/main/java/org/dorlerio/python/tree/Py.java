// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.python.tree;

import lombok.Value;
import lombok.With;
import org.dorlerio.SourceFile;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;

public interface Py extends J {
    @Value
    @With
    class CompilationUnit implements Py, SourceFile {
        UUID id;
        Path sourcePath;
        Markers markers;
    }
}
