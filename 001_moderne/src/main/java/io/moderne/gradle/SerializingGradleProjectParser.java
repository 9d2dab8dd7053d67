package io.moderne.gradle;

import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;

import org.dorlerio.gradle.GradleProjectParser;

/**
 * Each operation reports failures through its onError callback.
 */
public interface SerializingGradleProjectParser extends GradleProjectParser {
    void writeAstFile(Path projectDir, boolean overwriteAst, Consumer<Throwable> onError);
    void run(List<Path> projectDirs, Consumer<Throwable> onError);
    void dryRun(List<Path> projectDirs, Path baseDir, boolean overwriteAst, Consumer<Throwable> onError);
}
