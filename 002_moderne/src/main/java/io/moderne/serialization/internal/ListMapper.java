package io.moderne.serialization.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import org.dorlerio.SourceFile;

/**
 * Maps each source file of a list through one processing step.
 */
public final class ListMapper {
    private ListMapper() {
    }

    /**
     * The same list comes back when no file changed identity. A failure names the step and the
     * file it failed on.
     */
    public static List<SourceFile> map(String failureMessage, List<SourceFile> sourceFiles, UnaryOperator<SourceFile> step) {
        List<SourceFile> mapped = null;
        for (int i = 0; i < sourceFiles.size(); i++) {
            SourceFile before = sourceFiles.get(i);
            SourceFile after;
            try {
                after = step.apply(before);
            } catch (RuntimeException e) {
                throw new IllegalStateException(failureMessage + " " + before.getSourcePath(), e);
            }
            if (after != before && mapped == null) {
                mapped = new ArrayList<>(sourceFiles.subList(0, i));
            }
            if (mapped != null) {
                mapped.add(after);
            }
        }
        return mapped == null ? sourceFiles : mapped;
    }
}
