/*
 * Gradle plugin that, applied to the root project, prepares LST generation for every project in
 * the build. The root sets up a progress bar, which is remote when MODERNE_CLI_PORT is set, and a
 * metrics writer, and closes both when the build finishes. It then calls configureProject for each
 * project with a shared RewriteExtension and Git provenance. configureProject adds a moderneLst
 * task that depends on the Java compile tasks, gives it a classpath that getClasspath unpacks from
 * bundled jars, and publishes the task's output directory through a consumable lstElements
 * configuration.
 */
package io.moderne.gradle;

import io.micrometer.core.instrument.Tags;
import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.metrics.CoreMetrics;
import io.moderne.cli.metrics.ScheduledMetricsWriter;
import io.moderne.cli.metrics.ScheduledPrometheusMeterRegistryWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.gradle.BuildAdapter;
import org.gradle.BuildResult;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.attributes.AttributeContainer;
import org.gradle.api.attributes.Bundling;
import org.gradle.api.attributes.Category;
import org.gradle.api.attributes.DocsType;
import org.gradle.api.attributes.Usage;
import org.gradle.api.model.ObjectFactory;
import org.gradle.api.plugins.JavaBasePlugin;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.plugins.quality.CheckstyleExtension;
import org.gradle.api.plugins.quality.CheckstylePlugin;
import org.gradle.api.tasks.SourceSetContainer;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.api.tasks.compile.JavaCompile;
import org.gradle.util.GradleVersion;
import org.jspecify.annotations.Nullable;
import org.dorlerio.gradle.RewriteExtension;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.marker.GitProvenance;
import org.dorlerio.marker.ci.BuildEnvironment;
import org.dorlerio.polyglot.NoopProgressBar;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.polyglot.RemoteProgressBarSender;

public class ModernePlugin implements Plugin<Project> {
    @SuppressWarnings("UnstableApiUsage")
    @Override
    public void apply(Project project) {
        // Port of a listening CLI; when it is blank or unset, progress updates go to a no-op bar.
        String cliPort = System.getenv("MODERNE_CLI_PORT");
        // Compile tasks report progress after apply has returned, so the root's progress bar is
        // closed when the build finishes; it is closed at once if apply stops early or fails.
        ProgressBar progressBar = StringUtils.isBlank(cliPort) ? new NoopProgressBar() :
                new RemoteProgressBarSender(Integer.parseInt(cliPort));
        try {
            progressBar.setExtraMessage("Gradle is connected");

            // Only the root does the setup; on a subproject apply returns early, since allprojects
            // below already configures every subproject.
            boolean isRootProject = project == project.getRootProject();
            if (!isRootProject) {
                progressBar.close();
                return;
            }

            // Metrics go to metrics.txt in the LST output directory, tagged as the modgradle build
            // process, and are written from start until the build listener closes the writer.
            ScheduledMetricsWriter metrics = new ScheduledPrometheusMeterRegistryWriter(project.file(Objects.requireNonNull(project.property("moderne.lstOutputDirectory"))).toPath().resolve("metrics.txt"), CoreMetrics.registry(Tags.of("process", "modgradle", "command", "build"), true));
            metrics.start();
            project.getGradle().addBuildListener(new BuildAdapter() {
                @Override
                public void buildFinished(BuildResult result) {
                    metrics.close();
                    progressBar.close();
                }
            });

            RewriteExtension rewriteExtension = new RewriteExtension(project);
            // Runs configureProject for the root and each subproject. Provenance is read from the
            // root project's directory and the build environment for each of them, so every task
            // reports the same repository.
            project.allprojects(subproject -> configureProject(subproject, rewriteExtension, progressBar, metrics, GitProvenance.fromProjectDirectory(
                    project.getProjectDir().toPath(), BuildEnvironment.build(System::getenv)
            )));
        } catch (RuntimeException e) {
            // A runtime failure, such as a missing MODERNE_CLI variable in configureProject,
            // closes the bar before being rethrown.
            progressBar.close();
            throw e;
        }
    }

    @SuppressWarnings("UnstableApiUsage")
    private static void configureProject(Project project, RewriteExtension extension, ProgressBar progressBar, ScheduledMetricsWriter metrics, @Nullable GitProvenance gitProvenance) {
        TaskContainer tasks = project.getTasks();

        // Both versions are required for every project; a missing variable throws a
        // NullPointerException whose message names it.
        String cliVersion = Objects.requireNonNull(System.getenv("MODERNE_CLI"), "Environment variable MODERNE_CLI must be set");
        String astWriteVersion = Objects.requireNonNull(System.getenv("MODERNE_AST_WRITE_VERSION"), "Environment variable MODERNE_AST_WRITE_VERSION must be set");

        // Each project gets its own moderneLst task, but all of them share the extension, metrics
        // writer and provenance built once in apply.
        ModerneLstTask lstTask = tasks.create("moderneLst", ModerneLstTask.class)
                .setCliVersion(cliVersion)
                .setAstWriteVersion(astWriteVersion)
                .setMetricsWriter(metrics)
                .setExtension(extension)
                .setGitProvenance(gitProvenance);

        // Called once per project, but jars already present in the classpath directory are not
        // copied again.
        List<URL> classpath = getClasspath();
        lstTask.setClasspath(classpath);

        project.getPlugins().all(plugin -> {
            if (plugin instanceof CheckstylePlugin) {
                CheckstyleExtension checkstyleExtension = project.getExtensions().getByType(CheckstyleExtension.class);
                extension.setCheckstyleConfigProvider(checkstyleExtension::getConfigFile);
                extension.setCheckstylePropertiesProvider(checkstyleExtension::getConfigProperties);
            }

            if (!(plugin instanceof JavaBasePlugin)) {
                return;
            }

            SourceSetContainer sourceSets;
            // From Gradle 7.1 on, source sets come from JavaPluginExtension; earlier versions take
            // them from the Java plugin convention.
            if (GradleVersion.version(project.getGradle().getGradleVersion()).compareTo(GradleVersion.version("7.1")) >= 0) {
                JavaPluginExtension javaPluginExtension = project.getExtensions().getByType(JavaPluginExtension.class);
                sourceSets = javaPluginExtension.getSourceSets();
            } else {
                JavaPluginConvention javaConvention = project.getConvention().getPlugin(JavaPluginConvention.class);
                sourceSets = javaConvention.getSourceSets();
            }

            Set<String> sourceDirs = new HashSet<>();
            // The order main, then test, then the rest decides which source set keeps a shared
            // source directory. If main and test both list src/shared, main claims it and test's
            // compile task is disabled.
            sourceSets.stream().sorted(Comparator.comparingInt(sourceSet -> {
                if ("main".equals(sourceSet.getName())) {
                    return 0;
                }
                if ("test".equals(sourceSet.getName())) {
                    return 1;
                }
                return 2;
            })).forEach(sourceSet -> {
                for (File file : sourceSet.getAllJava().getSourceDirectories().getFiles()) {
                    Task compileTask = project.getTasks().getByPath(sourceSet.getCompileJavaTaskName());
                    // The first time a source directory is seen, its compile task becomes a
                    // dependency of moderneLst and labels the progress bar with the task name. A
                    // repeat disables that compile task, so it does not run.
                    if (sourceDirs.add(file.getAbsolutePath())) {
                        compileTask.doFirst(task -> progressBar.setExtraMessage(":" + project.getPath() + ":" + task.getName()));
                        lstTask.dependsOn(compileTask);
                    } else {
                        compileTask.setEnabled(false);
                    }
                }
            });

            // Every JavaCompile task, including ones outside these source sets, also updates the
            // progress message before it runs.
            project.getTasks().withType(JavaCompile.class, javaCompile -> javaCompile.doFirst(task -> progressBar.setExtraMessage(":" + project.getPath() + ":" + javaCompile.getName())));
        });

        ObjectFactory objects = project.getObjects();
        // A hidden, consume-only variant that other projects can select by its attributes to get
        // this project's LST output.
        Configuration lstElements = project.getConfigurations().create("lstElements", variant -> {
            variant.setVisible(false);
            variant.setDescription("LST fragments for project");
            variant.setCanBeConsumed(true);
            variant.setCanBeResolved(false);

            // An older Gradle that lacks an attribute class raises NoClassDefFoundError here,
            // which leaves the variant with only the attributes set before the failure.
            try {
                AttributeContainer attributes = variant.getAttributes();
                attributes.attribute(Category.CATEGORY_ATTRIBUTE, objects.named(Category.class, "documentation"));
                attributes.attribute(Usage.USAGE_ATTRIBUTE, objects.named(Usage.class, "java-runtime"));
                attributes.attribute(Bundling.BUNDLING_ATTRIBUTE, objects.named(Bundling.class, "external"));
                attributes.attribute(DocsType.DOCS_TYPE_ATTRIBUTE, objects.named(DocsType.class, "lst"));
            } catch (NoClassDefFoundError ignored) {
                // attribute types missing from older Gradle versions are skipped
            }
        });

        //noinspection UnstableApiUsage
        lstElements.getOutgoing().artifact(lstTask.getOutputDir(), astArtifact -> {
            // The artifact is the whole output directory, and builtBy makes resolving it run
            // moderneLst first.
            astArtifact.setType("lst");
            astArtifact.builtBy(lstTask);
            astArtifact.setExtension("lst");
        });
    }

    /**
     * Where a project's output goes below the output directory: its directory relative to the
     * repository root, empty for a project at the root.
     */
    public static Path projectOutputSubdir(Path repositoryRoot, Path projectDir) {
        // Both paths are made absolute and normalized before relativize: root /repo and project
        // /repo/a/../b give b.
        return repositoryRoot.toAbsolutePath().normalize().relativize(projectDir.toAbsolutePath().normalize());
    }

    private static List<URL> getClasspath() {
        try {
            // The resource lists one jar per line. Each jar is unpacked from
            // META-INF/moderne/classpath into a directory under the Moderne configuration
            // directory and returned as a file URL.
            try (InputStream is = ModernePlugin.class.getResourceAsStream("/META-INF/moderne/rewrite-classpath.txt")) {
                List<URL> classpath = new ArrayList<>();
                Path classpathDirectory = ConfigurationDirectory.dotModerne().resolve("gradle").resolve("classpath");
                // Extract the listed jars into the local classpath directory
                if (!Files.exists(classpathDirectory)) {
                    try {
                        Files.createDirectories(classpathDirectory);
                    } catch (IOException e) {
                        throw new IOException("Unable to create directory " + classpathDirectory, e);
                    }
                }
                // Trimming first keeps leading blank lines or whitespace from becoming an empty
                // first entry.
                for (String classpathEntry : StringUtils.readFully(
                            Objects.requireNonNull(is, "Unable to find META-INF/moderne/rewrite-classpath.txt")
                        )
                        .trim().split("\\R")) {
                    Path resourcePath = classpathDirectory.resolve(classpathEntry);
                    // An existing file is reused as it is and only missing jars are copied. A jar
                    // absent from the resources fails with its name as the message.
                    if (!Files.exists(resourcePath)) {
                        try (InputStream resourceAsStream = ModernePlugin.class.getResourceAsStream("/META-INF/moderne/classpath/" + classpathEntry)) {
                            Files.copy(Objects.requireNonNull(resourceAsStream, classpathEntry), resourcePath, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                    classpath.add(resourcePath.toUri().toURL());
                }
                return classpath;
            }
        } catch (IOException e) {
            // I/O failures, including a directory that cannot be created, surface as
            // UncheckedIOException.
            throw new UncheckedIOException(e);
        }
    }
}
