/*
 * An immutable value tying a source file to its group and LST partition index; Lombok supplies the
 * accessors, equality and the constructor.
 */
package io.moderne.serialization.jackson;

import lombok.Data;

import org.dorlerio.SourceFile;

@Data
final class SourceFileGroup {
    private final String group;
    private final int lstIndex;
    private final SourceFile sourceFile;

    @Override
    public String toString() {
        return "V2LstStore.SourceFileGroup(group=" + getGroup() + ", lstIndex=" + getLstIndex()
                + ", sourceFile=" + getSourceFile() + ")";
    }
}
