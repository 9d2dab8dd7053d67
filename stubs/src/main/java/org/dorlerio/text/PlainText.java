// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.text;

import lombok.Value;
import lombok.With;
import org.dorlerio.SourceFile;
import org.dorlerio.marker.Markers;

import java.nio.file.Path;
import java.util.UUID;

/**
 * A file kept as its text.
 */
@Value
@With
public class PlainText implements SourceFile {
    UUID id;
    Path sourcePath;
    Markers markers;
    String text;

    @Override
    public String printAll() {
        return text;
    }
}
