package io.moderne.serialization.jackson;

import org.jspecify.annotations.Nullable;

/**
 * A cursor over an {@link LstStore} that also says where the current source file came from, so a
 * caller can record edits against the group and partition that hold the file.
 */
public interface LstIterator {

    /**
     * True while files may remain. A store may only find out on reading that a partition was
     * empty, so next can still return null after true.
     */
    boolean hasNext();

    /**
     * True when a file is already in memory, so next need not read from disk. A store that does
     * not tell the two apart answers as hasNext does.
     */
    boolean hasBuffered();

    /**
     * The next source file, or null when none was left after all.
     */
    @Nullable Object next();

    /**
     * The group (the LST file's directory relative to the store root) of the file returned last.
     */
    @Nullable String getGroup();

    /**
     * The index, within its group, of the LST file that held the file returned last.
     */
    int getLstIndex();
}
