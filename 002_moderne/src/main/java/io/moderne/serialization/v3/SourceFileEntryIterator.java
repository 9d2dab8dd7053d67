package io.moderne.serialization.v3;

import java.nio.file.Path;

import org.dorlerio.SourceFile;

/**
 * Reads each file index entry as a {@link SourceFile}, lazily as the caller requests it.
 */
final class SourceFileEntryIterator extends EntryIterator<SourceFile> {
    private StoreSections sections;
    private Path objectsDir;
    private V3Reader reader;

    SourceFileEntryIterator(final V3Reader reader, FileIndex fileIndex, final StoreSections sections,
                            final Path objectsDir) {
        super(fileIndex);
        this.sections = sections;
        this.objectsDir = objectsDir;
        this.reader = reader;
    }

    @Override
    final SourceFile readEntry(FileIndex.Entry entry) {
        // Unlike SourceFileIterator, nothing is skipped here: a tree that is not a SourceFile
        // fails this cast.
        return (SourceFile) V3Reader.readTree(entry, sections, objectsDir);
    }
}
