// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.polyglot;

import org.dorlerio.SourceFile;

import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * The files parsed for one source set, as a stream that tells how many it held once consumed.
 */
public class SourceFileStream {
    private final Stream<SourceFile> sourceFiles;

    private SourceFileStream(Stream<SourceFile> sourceFiles) {
        this.sourceFiles = sourceFiles;
    }

    public static SourceFileStream build(String sourceSetName, Consumer<Integer> onConsumed) {
        return build(sourceSetName, Stream.empty(), onConsumed);
    }

    public static SourceFileStream build(String sourceSetName, Stream<SourceFile> sourceFiles, Consumer<Integer> onConsumed) {
        int[] count = {0};
        return new SourceFileStream(sourceFiles.peek(s -> count[0]++).onClose(() -> onConsumed.accept(count[0])));
    }

    public Stream<SourceFile> stream() {
        return sourceFiles;
    }
}
