/*
 * Parses one Gradle project into source files and writes them out with LstWriter, either straight
 * into the output directory or once for each partition in an inclusion file that matches the
 * project. writeAstFile gathers its inputs first: a progress bar chosen from the MODERNE_CLI_PORT
 * environment variable, the repository root and optional inclusion file from project properties,
 * and a dependency resolution time from extra properties. Each write passes the parsed stream
 * through Autodetections with every detection enabled. shutdownRewrite runs in the finally block,
 * after the progress bar is closed, whether writing succeeds or throws.
 */
package io.moderne.gradle.isolated;

import io.moderne.cli.build.FileInclusion;
import io.moderne.cli.build.MultiPartitionInclusion;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.cli.parsing.LstWriter;
import io.moderne.cli.parsing.ProgressExecutionContext;
import io.moderne.gradle.ModernePlugin;
import io.moderne.gradle.SerializingGradleProjectParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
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
 * Gradle-based serializing project parser for isolated parse mode.
 */
public class IsolatedSerializingGradleProjectParser extends DefaultProjectParser implements SerializingGradleProjectParser {
    /**
     * Kept for property lookups, logging and parsing; the superclass receives the same project.
     */
    private final Project project;
    /**
     * Both version strings are handed unchanged to every LstWriter this class creates.
     */
    private final String cliVersion;
    private final String astWriteVersion;

    public IsolatedSerializingGradleProjectParser(Project project, RewriteExtension extension,
                                                  String cliVersion, String astWriteVersion) {
        super(project, extension);
        this.project = project;
        this.cliVersion = cliVersion;
        this.astWriteVersion = astWriteVersion;
    }


    /**
     * Write AST files for this project.
     */
    @Override
    public void writeAstFile(Path outputPath, Consumer<Throwable> onError) {
        // A blank or absent port selects a progress bar that does nothing; a non-numeric port
        // fails in parseInt before any output is made.
        String cliPort = System.getenv("MODERNE_CLI_PORT");
        try (ProgressBar progressBar = StringUtils.isBlank(cliPort) ? new NoopProgressBar() :
                new RemoteProgressBarSender(Integer.parseInt(cliPort))) {
            // The base output directory is created even when only partition subdirectories will be
            // written into it.
            if (!outputPath.toFile().exists()) {
                try {
                    Files.createDirectories(outputPath);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            // Read inclusion file if present
            MultiPartitionInclusion multiPartition = null;
            if (project.hasProperty("moderne.inclusionFile")) {
                // requireNonNull guards against the property being defined but holding null.
                Path inclusionPath = Paths.get(Objects.requireNonNull(project.property("moderne.inclusionFile")).toString());
                multiPartition = MultiPartitionInclusion.readFromFile(inclusionPath);
            }

            // Unlike the inclusion file, this property is read without a hasProperty check, so the
            // build must always supply it.
            Path repositoryRoot = Paths.get(project.property("moderne.repositoryRoot").toString());
            // This project-relative directory is what the partition patterns are matched against.
            Path relativeProjectDir = ModernePlugin.projectOutputSubdir(repositoryRoot, project.getProjectDir().toPath());

            // dependencyResolutionTime is read from the project's extra properties
            final Long dependencyResolutionTime;
            Map<String, Object> projectProps = project.getExtensions().getExtraProperties().getProperties();
            // The stored value must be a Long or the cast throws ClassCastException; when the key
            // is absent, null is passed to the writer.
            dependencyResolutionTime = projectProps.containsKey("dependencyResolutionTime") ? (Long) projectProps.get("dependencyResolutionTime") : null;

            if (multiPartition != null) {
                boolean anyPartitionMatched = false;
                // Every partition is checked, so one project can be written into several
                // partitions.
                for (MultiPartitionInclusion.PartitionSpec partition : multiPartition.getPartitions()) {
                    FileInclusion inclusion = new FileInclusion(partition.getPattern());
                    // Match either the project directory itself or a hypothetical file inside it
                    if (inclusion.isIncluded(relativeProjectDir, true) ||
                            inclusion.isIncluded(relativeProjectDir.resolve("any.file"), false)) {
                        anyPartitionMatched = true;
                        if (multiPartition.isMultiPartition()) {
                            project.getLogger().quiet("Building partition: " + partition.getName() + " for project " + project.getPath());
                        }
                        // Parsing restarts for each matching partition, so a project in two
                        // partitions is parsed twice; the filter keeps only sources whose own path
                        // the partition includes.
                        Stream<SourceFile> sources = parse(project, new HashSet<>(), ProgressExecutionContext.build(onError, progressBar))
                                .filter(it -> inclusion.isIncluded(it.getSourcePath()));
                        // With a single partition the output goes into outputPath itself; with
                        // several, each gets a subdirectory named after the partition.
                        Path partitionOutputPath = multiPartition.isMultiPartition() ?
                                outputPath.resolve(partition.getName()) : outputPath;
                        // Files.createDirectories succeeds when the directory already exists; its
                        // IOException is caught by the outer catch.
                        Files.createDirectories(partitionOutputPath);
                        new LstWriter(cliVersion, astWriteVersion, LstProvenance.Type.Gradle, null).write(
                                new Autodetections(sources).enableAll(),
                                project.getRootDir().toPath(),
                                partitionOutputPath,
                                dependencyResolutionTime);
                    }
                }
                // An unmatched project is only logged; nothing is written and no error is raised.
                if (!anyPartitionMatched) {
                    project.getLogger().quiet("No partition pattern includes project path " + relativeProjectDir);
                }
            } else {
                // Without an inclusion file every parsed source is written, with no filtering.
                Stream<SourceFile> sources = parse(project, new HashSet<>(), ProgressExecutionContext.build(onError, progressBar));
                new LstWriter(cliVersion, astWriteVersion, LstProvenance.Type.Gradle, null).write(
                        new Autodetections(sources).enableAll(),
                        project.getRootDir().toPath(),
                        outputPath,
                        dependencyResolutionTime);
            }
        } catch (IOException e) {
            // IOExceptions from the block are rethrown unchecked so callers see a single failure
            // type.
            throw new UncheckedIOException(e);
        } finally {
            shutdownRewrite();
        }
    }

    /**
     * The consumer given to the stream does nothing with its argument, so this mode does no
     * separate work for resources outside the project.
     */
    @Override
    protected SourceFileStream parseNonProjectResources(Project subproject, Set<Path> alreadyParsed, ExecutionContext ctx) {
        return SourceFileStream.build("", s -> {});
    }
}
