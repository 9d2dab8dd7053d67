package io.moderne.serialization.jackson;

import org.dorlerio.SourceFile;

/**
 * Holds a {@link SourceFile} from the V3 store for use by {@link V3LstStore} and {@link V3LstIterator}.
 */
final class CachedSourceFile {
    /**
     * Assigned once at construction. This holder carries nothing else.
     */
    final SourceFile sourceFile;

    CachedSourceFile(SourceFile sourceFile) {
        this.sourceFile = sourceFile;
    }
}
