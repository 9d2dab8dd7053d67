package io.moderne.serialization.v3;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.dorlerio.SourceFile;

/**
 * Advances through the entries in the file index in order, reading each tree lazily as the
 * caller requests it.
 */
abstract class EntryIterator<T extends SourceFile> implements Iterator<T> {
    private final List<FileIndex.Entry> entries;
    private int nextIndex;

    EntryIterator(FileIndex fileIndex) {
        // The entry list is captured once, so later changes to the index do not affect this
        // iterator.
        this.entries = fileIndex.getEntries();
    }

    @Override
    public boolean hasNext() {
        return nextIndex < entries.size();
    }

    abstract SourceFile readEntry(FileIndex.Entry entry);

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // This cast to T is unchecked because of erasure, so a wrong element type shows up at the
        // caller.
        return (T) readEntry(entries.get(nextIndex++));
    }
}
