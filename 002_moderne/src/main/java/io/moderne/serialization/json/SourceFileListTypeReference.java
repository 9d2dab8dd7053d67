/*
 * Captures the generic type List<SourceFile> by subclassing TypeReference, so the writer knows the
 * element type.
 */
package io.moderne.serialization.json;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

import org.dorlerio.SourceFile;

final class SourceFileListTypeReference extends TypeReference<List<SourceFile>> {
    private LstSerializer lstJsonSerializer;

    SourceFileListTypeReference(LstSerializer lstJsonSerializer) {
        this.lstJsonSerializer = lstJsonSerializer;
    }
}
