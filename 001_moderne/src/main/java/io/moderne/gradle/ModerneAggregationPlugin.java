/*
 * Gradle plugin that packages the project's own AST results and SCM properties into a jar with
 * classifier "ast" under build/libs. It applies ModernePlugin first. It then sets up two
 * configurations: astAggregation only declares the dependency, and moderneAstResults extends it
 * and is resolved. Where the Gradle version supports attributes, moderneAstResults asks for
 * documentation variants of docs type "ast". The extension, build-id task and rewriteScmProperties
 * task are reused when they already exist, so a second one is not created. The jar's contents come
 * lazily from a lenient artifact view limited to project components.
 */
package io.moderne.gradle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.component.ProjectComponentIdentifier;
import org.gradle.api.attributes.Category;
import org.gradle.api.attributes.DocsType;
import org.gradle.api.file.FileCollection;
import org.gradle.api.model.ObjectFactory;
import org.gradle.jvm.tasks.Jar;
import org.gradle.util.GradleVersion;

public class ModerneAggregationPlugin implements Plugin<Project> {
    private static final String AST_AGGREGATION_CONFIGURATION_NAME = "astAggregation";

    @Override
    public void apply(Project project) {
        project.getPlugins().apply(ModernePlugin.class);

        ObjectFactory objects = project.getObjects();

        // Dependency bucket that is neither consumed nor resolved itself; the project adds itself
        // to it at the end of apply, and moderneAstResults resolves it through extendsFrom.
        Configuration astAggregation = project.getConfigurations().create(AST_AGGREGATION_CONFIGURATION_NAME);
        astAggregation.setDescription("A configuration to collect ast results");
        astAggregation.setVisible(false);
        astAggregation.setCanBeConsumed(false);
        astAggregation.setCanBeResolved(false);

        Configuration astResultsConf = project.getConfigurations().create("moderneAstResults");
        astResultsConf.extendsFrom(astAggregation);
        astResultsConf.setDescription("Supplies ast result data to aggregate.  " +
                "External library dependencies may appear as resolution failures, but this is expected behavior.");
        astResultsConf.setVisible(false);
        astResultsConf.setCanBeConsumed(false);
        astResultsConf.setCanBeResolved(true);

        // The attributes select the variant with category documentation and docs type "ast". On
        // Gradle versions without these classes, the NoClassDefFoundError is swallowed and the
        // configuration resolves without attributes.
        try {
            astResultsConf.attributes(attributes -> {
                attributes.attribute(Category.CATEGORY_ATTRIBUTE, objects.named(Category.class, Category.DOCUMENTATION));
                attributes.attribute(DocsType.DOCS_TYPE_ATTRIBUTE, objects.named(DocsType.class, "ast"));
            });
        } catch (NoClassDefFoundError ex) {
            // Configuration attributes are not available on this Gradle version
        }

        BuildIdTask buildIdTask = project.getTasks().maybeCreate("moderneBuildId", BuildIdTask.class);

        ModerneExtension moderneExtension = project.getExtensions().findByType(ModerneExtension.class);
        if(moderneExtension == null) {
            moderneExtension = project.getExtensions().create("moderne", ModerneExtension.class, project);
        }

        // Precondition: any existing task named rewriteScmProperties must be a ScmPropertiesTask,
        // or the cast below throws ClassCastException.
        Task maybeScmProps = project.getTasks().findByName("rewriteScmProperties");
        ScmPropertiesTask scmPropertiesTask;
        if(maybeScmProps == null) {
            scmPropertiesTask = project.getTasks().create("rewriteScmProperties", ScmPropertiesTask.class)
                    .setExtension(moderneExtension);
        } else {
            scmPropertiesTask = (ScmPropertiesTask) maybeScmProps;
        }
        scmPropertiesTask.setBuildId(buildIdTask);

        project.getTasks().create("moderneAggregateJar", Jar.class, moderneAggregateJar -> {
            // Before Gradle 8.0 the older setters are used, and from 8.0 the property-based API;
            // both put the jar in build/libs with classifier "ast".
            if (GradleVersion.current().getBaseVersion().compareTo(GradleVersion.version("8.0")) < 0) {
                moderneAggregateJar.setDestinationDir(new File(project.getBuildDir(), "libs"));
                moderneAggregateJar.setClassifier("ast");
            } else {
                moderneAggregateJar.getDestinationDirectory().set(new File(project.getBuildDir(), "libs"));
                moderneAggregateJar.getArchiveClassifier().set("ast");
            }
            // The archive root gets the resolved AST files plus the outputs of the SCM properties
            // task; using the task as a source also makes the jar depend on it.
            moderneAggregateJar.into("/", spec -> spec.from(astResults(astResultsConf), scmPropertiesTask));
        });

        // From Gradle 5.3 the project itself can be added as a dependency; earlier versions need
        // map notation that names the path and the astElements configuration explicitly.
        if (GradleVersion.current().compareTo(GradleVersion.version("5.3")) >= 0) {
            project.getDependencies().add(AST_AGGREGATION_CONFIGURATION_NAME, project);
        } else {
            Map<String, String> mapNotation = new HashMap<>();
            mapNotation.put("path", project.getPath());
            mapNotation.put("configuration", "astElements");
            project.getDependencies().add(AST_AGGREGATION_CONFIGURATION_NAME, project.getDependencies().project(mapNotation));
        }
    }

    /**
     * Wrapping this in a Callable delays resolution until the jar's inputs are queried. The filter
     * keeps only artifacts from project components, and lenient mode skips unresolvable ones
     * instead of failing the build.
     */
    private Callable<FileCollection> astResults(Configuration astResultsConf) {
        return () -> astResultsConf.getIncoming().artifactView(view -> {
            view.componentFilter(ProjectComponentIdentifier.class::isInstance);
            view.lenient(true);
        }).getFiles();
    }
}
