/*
 * Captures the generic type List<SourceFile> so Jackson can read a JSON array into source files
 * despite type erasure.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import org.dorlerio.SourceFile;

final class SourceFileListTypeReference extends TypeReference<List<SourceFile>> {
    SourceFileListTypeReference(final TreeSerializer treeSerializer) {}
}
