package io.moderne.serialization.jackson;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;

/**
 * The source files of one LST directory, read back from disk. The V2 store reads partitioned
 * {@code .lst} files; the V3 store and the composite over several V3 stores answer the same
 * questions, so a reader need not know the directory's format.
 */
public interface LstStore {

    /**
     * A fresh cursor over every source file of the store. With applyStyles, each file carries the
     * stored styles that match it as markers.
     */
    LstIterator iterator(boolean applyStyles);

    /**
     * The source file at exactly this source path, or null when the store has none.
     */
    @Nullable SourceFile findSourceFile(Path path);

    /**
     * Drops what the store buffered, so the next iterator reads everything again from disk.
     */
    void reset();

    /**
     * The LST file read last, so a caller can say which file it was working on; null when the
     * store does not track files.
     */
    @Nullable Path getCurrentPath();
}
