package io.moderne.gradle;

import io.moderne.gradle.cli.ModerneCLIProgressLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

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
import org.gradle.api.plugins.quality.CheckstyleExtension;
import org.gradle.api.plugins.quality.CheckstylePlugin;
import org.gradle.api.tasks.TaskContainer;
import org.gradle.jvm.tasks.Jar;
import org.dorlerio.gradle.DefaultRewriteExtension;
import org.dorlerio.gradle.ResolveRewriteDependenciesTask;
import org.dorlerio.gradle.RewriteDiscoverTask;
import org.dorlerio.gradle.RewriteExtension;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.internal.lang.Nullable;

/**
 * Applied to the root project, it configures every project. Applied to a subproject whose root
 * already has io.moderne.rewrite, it does nothing.
 */
public class ModernePlugin implements Plugin<Project> {
    private static final int BUFFER_SIZE = 4096;

    @SuppressWarnings("Convert2MethodRef")
    @Override
    public void apply(Project project) {
        boolean isRootProject = project == project.getRootProject();

        // The root's allprojects call already configures this subproject, so configuring it here
        // would create tasks twice.
        if (!isRootProject && project.getRootProject().getPluginManager().hasPlugin("io.moderne.rewrite")) {
            return;
        }

        // When the DorleRio plugin is present, its "rewrite" extension is wrapped.
        // rewriteDryRun and rewriteRun are then left to that plugin, because creating them here
        // would clash by name.
        boolean appliesOssPlugin = project.getPluginManager().hasPlugin("org.dorlerio.rewrite");

        RewriteExtension rewriteExtension;

        if (appliesOssPlugin) {
            rewriteExtension = new DelegatingRewriteExtension(project.getExtensions().getByName("rewrite"));
        } else {
            rewriteExtension = project.getExtensions()
                    .create("rewrite", DefaultRewriteExtension.class, project);
        }

        // create fails if "moderne" exists. ModerneAggregationPlugin applies this plugin first and
        // afterwards only looks the extension up.
        ModerneExtension moderneExtension = project.getExtensions().create("moderne", ModerneExtension.class, project);
        // maybeCreate, because the DorleRio plugin may already have added this configuration.
        Configuration rewriteConf = project.getConfigurations().maybeCreate("rewrite");

        ResolveRewriteDependenciesTask resolveDependenciesTask = project.getTasks()
                .create("moderneResolveDependencies", ResolveRewriteDependenciesTask.class)
                .setExtension(rewriteExtension)
                .setConfiguration(rewriteConf);
        
        // One build id task on the applying project, shared by the scm task of every configured
        // project.
        BuildIdTask buildIdTask = project.getTasks().create("moderneBuildId", BuildIdTask.class);

        ModerneDryRunTask maybeDryRunTask = null;
        ModerneRunTask maybeRunTask = null;

        if (!appliesOssPlugin) {
            maybeDryRunTask = project.getTasks().create("rewriteDryRun", ModerneDryRunTask.class)
                    .setExtension(rewriteExtension)
                    .setResolveDependenciesTask(resolveDependenciesTask);
            maybeRunTask = project.getTasks().create("rewriteRun", ModerneRunTask.class)
                    .setExtension(rewriteExtension)
                    .setResolveDependenciesTask(resolveDependenciesTask);
        }
        // Effectively final copies, so the allprojects lambda can capture them. Both are null when
        // the DorleRio plugin is applied.
        ModerneDryRunTask moderneDryRunTask = maybeDryRunTask;
        ModerneRunTask moderneRunTask = maybeRunTask;

        // Skipped when the DorleRio plugin already registered rewriteDiscover.
        if (project.getTasks().findByName("rewriteDiscover") == null) {
            project.getTasks().create("rewriteDiscover", RewriteDiscoverTask.class)
                    .setExtension(rewriteExtension)
                    .setResolveDependenciesTask(resolveDependenciesTask);
        }

        if (isRootProject) {
            project.allprojects(subproject -> configureProject(subproject, rewriteExtension, resolveDependenciesTask, buildIdTask, moderneExtension, moderneDryRunTask, moderneRunTask));
        } else {
            configureProject(project, rewriteExtension, resolveDependenciesTask, buildIdTask, moderneExtension, moderneDryRunTask, moderneRunTask);
        }
    }

    private static void configureProject(Project project, RewriteExtension extension,
                                         ResolveRewriteDependenciesTask resolveRewriteDependenciesTask,
                                         BuildIdTask buildIdTask,
                                         ModerneExtension moderneExtension,
                                         @Nullable ModerneDryRunTask moderneDryRunTask,
                                         @Nullable ModerneRunTask moderneRunTask) {
        TaskContainer tasks = project.getTasks();

        // Reuses an existing scm task but still points it at this build id.
        Task maybeScmProps = project.getTasks().findByName("rewriteScmProperties");
        ScmPropertiesTask scmPropertiesTask;
        if(maybeScmProps == null) {
            scmPropertiesTask = project.getTasks().create("rewriteScmProperties", ScmPropertiesTask.class)
                    .setExtension(moderneExtension);
        } else {
            scmPropertiesTask = (ScmPropertiesTask) maybeScmProps;
        }
        scmPropertiesTask.setBuildId(buildIdTask);

        // Progress reporting starts only when moderne.cli.port is set. This runs once per
        // configured project, so each project registers its own listener. A non-numeric port
        // throws NumberFormatException.
        String cliPort = System.getProperty("moderne.cli.port");
        if (!StringUtils.isBlank(cliPort)) {
            ModerneCLIProgressLogger logger = new ModerneCLIProgressLogger(Integer.parseInt(cliPort));
            if(logger.isEnabled()) {
                project.getGradle().getTaskGraph().addTaskExecutionGraphListener(logger);
                project.getGradle().getTaskGraph().addTaskExecutionListener(logger);
            }
        }

        ModerneAstTask astTask = tasks.create("moderneAst", ModerneAstTask.class)
                .setExtension(extension)
                .setResolveDependenciesTask(resolveRewriteDependenciesTask);

        // plugins().all also fires for plugins applied later, so plugin order does not matter.
        project.getPlugins().all(plugin -> {
            if (plugin instanceof CheckstylePlugin) {
                CheckstyleExtension checkstyleExtension = project.getExtensions().getByType(CheckstyleExtension.class);
                extension.setCheckstyleConfigProvider(checkstyleExtension::getConfigFile);
                extension.setCheckstylePropertiesProvider(checkstyleExtension::getConfigProperties);
            }

            if (!(plugin instanceof JavaBasePlugin)) {
                return;
            }

            JavaPluginConvention javaConvention = (JavaPluginConvention) project.getConvention().getPlugin(JavaPluginConvention.class);
            // sourceSets().all includes source sets added later, so the AST task waits for every
            // Java compile task.
            javaConvention.getSourceSets().all(sourceSet -> {
                Task compileTask = project.getTasks().getByPath(sourceSet.getCompileJavaTaskName());
                astTask.dependsOn(compileTask);
            });
        });

        Jar moderneJar = tasks.create("moderneJar", Jar.class, jar -> {
            // Before 7.6 this uses setDestinationDir and setClassifier; otherwise it uses the
            // property API.
            if (project.getGradle().getGradleVersion().compareTo("7.6") < 0) {
                jar.setDestinationDir(new File(project.getBuildDir(), "libs"));
                jar.setClassifier("ast");
            } else {
                jar.getDestinationDirectory().set(new File(project.getBuildDir(), "libs"));
                jar.getArchiveClassifier().set("ast");
            }
            // The jar bundles the AST output together with the scm properties.
            jar.from(astTask, scmPropertiesTask);
        });

        if (moderneDryRunTask != null) {
            // Both tasks are null when the DorleRio plugin owns them. Otherwise they collect
            // this project's AST task.
            moderneDryRunTask.astTask(astTask);
        }
        if (moderneRunTask != null) {
            moderneRunTask.astTask(astTask);
        }

        ObjectFactory objects = project.getObjects();
        // Consumable only. Its Category and DocsType attributes match what moderneAstResults in
        // ModerneAggregationPlugin requests.
        Configuration astElements = project.getConfigurations().create("astElements", variant -> {
            variant.setVisible(false);
            variant.setDescription("Ast elements for project");
            variant.setCanBeConsumed(true);
            variant.setCanBeResolved(false);

            try {
                AttributeContainer attributes = variant.getAttributes();
                attributes.attribute(Category.CATEGORY_ATTRIBUTE, objects.named(Category.class, Category.DOCUMENTATION));
                attributes.attribute(Usage.USAGE_ATTRIBUTE, objects.named(Usage.class, Usage.JAVA_RUNTIME));
                attributes.attribute(Bundling.BUNDLING_ATTRIBUTE, objects.named(Bundling.class, Bundling.EXTERNAL));
                attributes.attribute(DocsType.DOCS_TYPE_ATTRIBUTE, objects.named(DocsType.class, "ast"));
            } catch (NoClassDefFoundError ex) {
                // Configuration attributes are not available on this Gradle version
            }
        });

        //noinspection ConstantConditions
        astElements.getOutgoing().artifact(astTask.getOutputDir(), astArtifact -> {
            astArtifact.setType("ast");
            // builtBy makes resolving this artifact run moderneAst first.
            astArtifact.builtBy(astTask);
            astArtifact.setExtension("ast");
        });
    }

    /**
     * Reads until end of stream and flushes out, but closes neither stream. The int count is exact
     * only below 2^31 bytes.
     */
    private static int copy(InputStream inputStream, OutputStream out) throws IOException {
        int byteCount = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
            byteCount += bytesRead;
        }
        out.flush();
        return byteCount;
    }

    static DelegatingSerializingProjectParser getProjectParser(Project project,
                                                               @Nullable RewriteExtension extension,
                                                               @Nullable ResolveRewriteDependenciesTask resolveDependenciesTask) {
        // Both arguments are required; a null one fails immediately rather than when parsing
        // starts.
        if (extension == null) {
            throw new IllegalArgumentException("Must configure extension");
        }
        if (resolveDependenciesTask == null) {
            throw new IllegalArgumentException("Must configure resolveDependenciesTask");
        }

        // Resolves dependencies at call time. Collecting into a set drops duplicate paths.
        Set<Path> classpath = resolveDependenciesTask.getResolvedDependencies().stream()
                .map(File::toPath)
                .collect(Collectors.toSet());

        return new DelegatingSerializingProjectParser(project, extension, classpath);
    }
}
