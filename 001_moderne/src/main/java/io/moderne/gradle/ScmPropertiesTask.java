/*
 * Writes build/rewrite/scm.properties for the project, recording the build id, a fixed LST format
 * version, source-control details, Maven coordinates and the plugin's own version data.
 * setExtension and setBuildId must both be called before the task runs: the build id task supplies
 * an input and becomes a dependency, and the extension supplies the organization and repository
 * fallback. The repository path comes from git provenance when the root project has a .git entry
 * that yields both names, and from the extension otherwise. Coordinates start from the Gradle
 * project and are then overridden by non-blank values from the first Maven publication.
 */
package io.moderne.gradle;

import io.moderne.serialization.OriginHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;

import org.gradle.api.DefaultTask;
import org.gradle.api.publish.PublishingExtension;
import org.gradle.api.publish.maven.MavenPublication;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.GitProvenance;
import org.dorlerio.marker.ci.BuildEnvironment;

public class ScmPropertiesTask extends DefaultTask {

    /**
     * Read only when no .git entry exists or provenance lacks an organization or repository name;
     * if it was never set, those paths throw NullPointerException.
     */
    protected ModerneExtension extension;

    BuildIdTask buildIdTask;

    public ScmPropertiesTask setExtension(ModerneExtension extension) {
        this.extension = extension;
        return this;
    }

    public ScmPropertiesTask setBuildId(BuildIdTask buildIdTask) {
        this.buildIdTask = buildIdTask;
        // Makes the build id task run first, so its id is available when getBuildId is read.
        dependsOn(buildIdTask);
        return this;
    }

    @Input
    String getBuildId() {
        return buildIdTask.getBuildId();
    }

    @Internal
    @Nullable
    Path getGitDirectory() {
        //noinspection ConstantConditions
        File gitDir = getProject().getRootProject().file(".git");
        if (gitDir.exists()) {
            return gitDir.toPath();
        }
        return null;
    }

    @OutputFile
    File getOutputFile() {
        // With the default build directory this resolves to build/rewrite/scm.properties.
        return new File(getProject().getBuildDir(), "rewrite/scm.properties");
    }

    @TaskAction
    public void run() {
        File outputFile = getOutputFile();
        //noinspection ResultOfMethodCallIgnored
        outputFile.getParentFile().mkdirs();

        Path gitDir = getGitDirectory();
        Properties scmProps = new Properties();
        scmProps.put("buildId", getBuildId());
        scmProps.put("lstFormatVersion", "2");

        if (gitDir == null) {
            // Make things up based on the extension
            String organization = extension.getOrganization();
            String repository = extension.getRepository();
            // For example, organization "acme" and repository "demo" give path "acme/demo"; a null
            // value becomes the text "null" through string concatenation.
            scmProps.setProperty("path", organization + "/" + repository);
        } else {
            GitProvenance gitProvenance = GitProvenance.fromProjectDirectory(
                    gitDir,
                    BuildEnvironment.build(System::getenv)
            );
            assert gitProvenance != null;
            String origin = gitProvenance.getOrigin();
            // Missing provenance values are written as empty strings because Properties rejects
            // null values with a NullPointerException.
            scmProps.setProperty("cloneUrl", origin == null ? "" : origin);
            scmProps.setProperty("origin", origin == null ? "" : OriginHelper.stripOrigin(gitProvenance.getOrigin()));
            scmProps.setProperty("branch", gitProvenance.getBranch() == null ? "" : gitProvenance.getBranch());
            scmProps.setProperty("change", gitProvenance.getChange() == null ? "" : gitProvenance.getChange());

            // Both names are required; if either is null, the path falls back to the extension
            // values in the same form as the no-.git branch.
            if (gitProvenance.getOrganizationName() != null && gitProvenance.getRepositoryName() != null) {
                scmProps.setProperty("path", gitProvenance.getOrganizationName() + "/" + gitProvenance.getRepositoryName());
            } else {
                // one more try to default to user-provided extension values
                String organization = extension.getOrganization();
                String repository = extension.getRepository();
                scmProps.setProperty("path", organization + "/" + repository);
            }
        }

        // Defaults taken from the Gradle project; group and version are objects and are converted
        // with toString.
        scmProps.setProperty("groupId", getProject().getGroup().toString());
        scmProps.setProperty("artifactId", getProject().getName());
        scmProps.setProperty("version", getProject().getVersion().toString());

        PublishingExtension publishing = getProject().getExtensions().findByType(PublishingExtension.class);
        if (publishing != null) {
            // Only the first MavenPublication in the collection's iteration order is consulted;
            // other publication types are skipped.
            Optional<MavenPublication> optionalMavenPublication = publishing.getPublications().stream()
                    .filter(pub -> pub instanceof MavenPublication)
                    .map(p -> (MavenPublication) p)
                    .findFirst();
            if (optionalMavenPublication.isPresent()) {
                MavenPublication mavenPublication = optionalMavenPublication.get();
                // Blank publication values leave the project defaults from above in place.
                if (!StringUtils.isBlank(mavenPublication.getGroupId())) {
                    scmProps.setProperty("groupId", mavenPublication.getGroupId());
                }
                if (!StringUtils.isBlank(mavenPublication.getArtifactId())) {
                    scmProps.setProperty("artifactId", mavenPublication.getArtifactId());
                }
                if (!StringUtils.isBlank(mavenPublication.getVersion())) {
                    scmProps.setProperty("version", mavenPublication.getVersion());
                }
            }
        }

        // Reads both version resources from the classpath during this call, so a missing resource
        // fails the task.
        addModernePluginProperties(scmProps);

        try (
                StringWriter sw = new StringWriter();
                PrintWriter os = new PrintWriter(Files.newOutputStream(outputFile.toPath()))
        ) {
            //noinspection deprecation
            scmProps.store(sw, null);

            String propsText = sw.toString();
            //Store the properties text in a buffer, and strip the first line which will be a time stamp.
            //All of these statements then amount to: "don't write a time stamp on the first line of the file"
            propsText = propsText.substring(propsText.indexOf('\n') + 1);

            os.print(propsText);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the first line of the bundled resource, trimmed; a missing resource throws
     * NullPointerException from requireNonNull.
     */
    public static String getBuildPluginVersion() {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(Objects.requireNonNull(ScmPropertiesTask.class.getResourceAsStream("/plugin-version.txt")))
        )) {
            return reader.readLine().trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String getAstWriteVersion() {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(Objects.requireNonNull(ScmPropertiesTask.class.getResourceAsStream("/ast-write-version.txt")))
        )) {
            return reader.readLine().trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Overwrites any values already present for these three keys in the given Properties.
     */
    public static void addModernePluginProperties(Properties scmProperties) {
        scmProperties.setProperty("buildPluginName", "moderne-gradle-plugin");
        scmProperties.setProperty("buildPluginVersion", getBuildPluginVersion());
        scmProperties.setProperty("astWriteVersion", getAstWriteVersion());
    }
}
