package io.moderne.serialization.v3;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;

/**
 * Lazy iterator over every {@link SourceFile} in the store. It reads and decodes one entry
 * at a time as the caller pulls, skipping entries that do not decode to a source file.
 */
final class SourceFileIterator implements Iterator<SourceFile> {
    private List<FileIndex.Entry> entries;
    private StoreSections sections;
    private Path objectsDir;
    private V3Reader reader;
    private int index;
    private @Nullable SourceFile next;

    SourceFileIterator(final V3Reader reader, final List<FileIndex.Entry> entries,
                       final StoreSections sections, final Path objectsDir) {
        this.reader = reader;
        this.entries = entries;
        this.sections = sections;
        this.objectsDir = objectsDir;
        this.index = 0;
        this.next = null;
    }

    @Override
    public boolean hasNext() {
        // The decoding happens here. Repeated calls do not advance while next is held. Entries
        // that do not decode to a SourceFile are skipped, so there may be fewer items than
        // entries.
        while (next == null && index < entries.size()) {
            FileIndex.Entry entry = entries.get(index++);
            Tree tree = V3Reader.readTree(entry, sections, objectsDir);
            if (tree instanceof SourceFile) {
                next = (SourceFile) tree;
            }
        }
        return next != null;
    }

    @Override
    public SourceFile next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        SourceFile result = next;
        // Cleared so that the next hasNext call decodes the following entry.
        next = null;
        return result;
    }
}
