package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Collection;
import java.util.List;
import java.util.function.UnaryOperator;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Recipe;
import org.dorlerio.SourceFile;

/**
 * An edit recorded for a source file during a recipe run. The concrete type is written under the "@c" property.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@c")
public abstract class ModerneLargeSourceSet$Edit {
    /**
     * The page to which this edit belongs.
     */
    transient EditPage page;

    /**
     * Compared by edit() with each iterated source's path to decide whether this stored edit is
     * replayed.
     */
    @Nullable
    protected abstract String getBeforePath();

    protected abstract String getIdentifyingPath();

    /**
     * Null marks a deleted source. edit() then writes a Delete record instead of running the
     * recipe.
     */
    @Nullable
    protected abstract SourceFile getAfter();

    /**
     * Unchecked generic return; callers choose the subtype they expect.
     */
    protected abstract <E extends ModerneLargeSourceSet$Edit> E withAfterIndex(Integer afterIndex);

    protected abstract boolean isInvisible();

    /**
     * Not supported unless a subclass overrides it.
     *
     * @return The index of the {@link SourceFile} within the LST itself.
     */
    protected int getLstIndex() {
        throw new UnsupportedOperationException("LST index not supported.");
    }

    /**
     * Not supported unless a subclass overrides it.
     *
     * @return the SourceFile group.
     */
    protected String getLstGroup() {
        throw new UnsupportedOperationException("LST group not supported.");
    }

    @JsonProperty("@c")
    public String getJacksonPolymorphicTypeTag() {
        return getClass().getName();
    }

    /**
     * @return This edit with its recipes that made changes mapped; by default this edit unchanged.
     */
    public ModerneLargeSourceSet$Edit withMappedRecipesThatMadeChanges(UnaryOperator<Collection<List<Recipe>>> recipesThatMadeChangesMapper) {
        return this;
    }

}
