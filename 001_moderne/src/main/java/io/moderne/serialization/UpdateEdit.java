/*
 * Records a source file that changed in place. It keeps its earlier id and path, its LST group and
 * index, and the after path and index into the page's source list. getAfter is left out of JSON,
 * so only the index is stored and the file is read from the page on each call. The invisible flag
 * is stored as given, and withAfterIndex copies every other field unchanged.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.moderne.serialization.ModerneLargeSourceSet.Edit;

import java.util.UUID;

import lombok.AllArgsConstructor;

import org.dorlerio.SourceFile;

@lombok.Value
@AllArgsConstructor
final class UpdateEdit extends Edit {
    UUID beforeId;
    String beforePath;
    String afterPath;
    Integer afterIndex;
    String lstGroup;
    int lstIndex;
    boolean invisible;

    @Override
    @JsonIgnore
    public SourceFile getAfter() {
        // page comes from Edit; afterIndex must lie within its source list or get throws.
        return page.getSourceFiles().get(afterIndex);
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    @Override
    public Edit withAfterIndex(Integer afterIndex) {
        return this.afterIndex == afterIndex ? this : new UpdateEdit(beforeId, beforePath, afterPath, afterIndex, lstGroup, lstIndex, invisible);
    }

    @Override
    public String toString() {
        return "ModerneLargeSourceSet.Edit.Update(beforeId=" + beforeId + ", beforePath=" + getBeforePath() +
               ", afterPath=" + afterPath + ", afterIndex=" + afterIndex + ", lstGroup=" + getLstGroup() +
               ", lstIndex=" + getLstIndex() + ", invisible=" + isInvisible() + ")";
    }
}
