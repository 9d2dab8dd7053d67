/*
 * A Gradle project parser that also writes its result into an output directory and passes errors
 * to a callback.
 */
package io.moderne.gradle;

import java.nio.file.Path;
import java.util.function.Consumer;

import org.dorlerio.gradle.GradleProjectParser;

public interface SerializingGradleProjectParser extends GradleProjectParser {
    void writeAstFile(Path outputDirectory, Consumer<Throwable> errorHandler);
}
