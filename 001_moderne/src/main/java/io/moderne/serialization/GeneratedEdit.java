/*
 * Records a source file that has no earlier version, identified only by its output path and its
 * position in the page's source list. Because getAfter is left out of JSON, only the index is
 * stored and the file is looked up in the page on each call. withAfterIndex builds a copy that
 * keeps the path.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.moderne.serialization.ModerneLargeSourceSet.Edit;

import lombok.AllArgsConstructor;

import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;

@lombok.Value
@AllArgsConstructor
final class GeneratedEdit extends Edit {
    String afterPath;
    Integer afterIndex;

    @Override
    @JsonIgnore
    public SourceFile getAfter() {
        // page is inherited from Edit; afterIndex must lie within its source list or get throws.
        return page.getSourceFiles().get(afterIndex);
    }

    @Override
    public @Nullable String getBeforePath() {
        // A generated file has no before state, so the path is null.
        return null;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public Edit withAfterIndex(Integer afterIndex) {
        return this.afterIndex == afterIndex ? this : new GeneratedEdit(this.afterPath, afterIndex);
    }

    @Override
    public String toString() {
        return "ModerneLargeSourceSet.Edit.Generated(afterPath=" + afterPath + ", afterIndex=" + afterIndex + ")";
    }
}
