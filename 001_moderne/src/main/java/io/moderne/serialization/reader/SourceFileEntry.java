/*
 * Pairs a source file with its key and LST path index.
 */
package io.moderne.serialization.reader;

import org.dorlerio.SourceFile;

record SourceFileEntry(String key, int index, SourceFile sourceFile) {}
