package io.moderne.gradle.isolated;

import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstJarFileFragmentWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.gradle.SerializingGradleProjectParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.gradle.api.Project;
import org.dorlerio.ExecutionContext;
import org.dorlerio.SourceFile;
import org.dorlerio.gradle.RewriteExtension;
import org.dorlerio.gradle.isolated.DefaultProjectParser;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.marker.LstProvenance;
import org.dorlerio.polyglot.NoopProgressBar;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarSender;
import org.dorlerio.polyglot.SourceFileStream;

/**
 * Parses a Gradle project and writes the resulting LSTs as a jar file fragment.
 * See {@link SerializingGradleProjectParser}.
 */
public class IsolatedSerializingGradleProjectParser extends DefaultProjectParser implements SerializingGradleProjectParser {
    private final Project project;
    private final String cliVersion;
    private final String astWriteVersion;

    public IsolatedSerializingGradleProjectParser(Project project, RewriteExtension rewrite, String cliVersion, String astWriteVersion) {
        super(project, rewrite);
        this.project = project;
        this.cliVersion = cliVersion;
        this.astWriteVersion = astWriteVersion;
    }

    @Override
    public void writeAstFile(Path astFolder, Consumer<Throwable> onError) {
        // The CLI port comes from the environment. If it is unset or blank, progress goes to a
        // no-op bar. Any other value must parse as an integer, or resource setup throws
        // NumberFormatException.
        String port = System.getenv("MODERNE_CLI_PORT");

        try (ProgressBar progressBar = StringUtils.isBlank(port) ? new NoopProgressBar() : new RemoteProgressBarSender(Integer.parseInt(port))) {
            // The directory is created only when it is missing, and IOException is rethrown
            // unchecked.
            if (!astFolder.toFile().exists()) {
                try {
                    Files.createDirectories(astFolder);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            // A fresh empty set means nothing counts as already parsed.
            Stream<SourceFile> sourceFiles = parse(project, new HashSet<>(), ProgressExecutionContext.build(onError, progressBar));
            new LstJarFileFragmentWriter(cliVersion, astWriteVersion, LstProvenance.Type.Gradle)
                    .write(new Autodetections(sourceFiles).enableAll(), project.getRootDir().toPath(), astFolder);
        } catch (IOException e) {
            // IOException from writing or from closing the progress bar is rethrown unchecked.
            throw new UncheckedIOException(e);
        } finally {
            // This runs after the progress bar is closed, whether writing succeeded or threw.
            shutdownRewrite();
        }
    }

    /**
     * No-op
     * @param module The module to parse non-project resources from.
     * @param alreadyParsed All files already parsed.
     * @return An empty stream.
     */
    protected SourceFileStream parseNonProjectResources(Project module, Set<Path> alreadyParsed, ExecutionContext ctx) {
        // Non-project resources are never added to the written LSTs.
        return SourceFileStream.build("", eos -> {
        });
    }
}
