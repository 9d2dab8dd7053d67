/*
 * Records the removal of a source file, keyed by its earlier id, path, LST group and index, plus
 * the recipe lists that caused it. It has no after state, so getAfter yields null and is left out
 * of JSON, and withAfterIndex returns the same instance unchanged.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.moderne.serialization.ModerneLargeSourceSet.Edit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.dorlerio.Recipe;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;

@lombok.Value
final class DeleteEdit extends Edit {
    UUID beforeId;
    String beforePath;
    String lstGroup;
    int lstIndex;
    Collection<List<Recipe>> recipesThatMadeChanges;

    @Override
    @JsonIgnore
    public @Nullable SourceFile getAfter() {
        return null;
    }

    @Override
    public boolean isInvisible() {
        return false;
    }

    @Override
    public Edit withAfterIndex(Integer afterIndex) {
        return this;
    }

    @Override
    public String toString() {
        return "ModerneLargeSourceSet.Edit.Delete(beforeId=" + beforeId + ", beforePath=" + getBeforePath() +
               ", lstGroup=" + getLstGroup() + ", lstIndex=" + getLstIndex() +
               ", recipesThatMadeChanges=" + recipesThatMadeChanges + ")";
    }
}
