/*
 * Cacheable Gradle task that serializes a project's parsed sources into an LST directory named
 * after the project. Its inputs are the source files listed by the project parser, plus the git
 * change, branch, origin and end-of-line settings. All four git values come from one
 * GitProvenance, loaded lazily from the root project directory and the environment variables. The
 * output directory comes from a project property, then a system property, then build/rewrite/lsts.
 */
package io.moderne.gradle;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.stream.Collectors;

import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.CacheableTask;
import org.gradle.api.tasks.Classpath;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;
import org.dorlerio.gradle.AbstractRewriteTask;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.marker.GitProvenance;
import org.dorlerio.marker.ci.BuildEnvironment;

@CacheableTask
public class ModerneAstTask extends AbstractRewriteTask  {
    private static final Logger logger = Logging.getLogger(ModerneAstTask.class);

    @Classpath
    public Collection<File> getInputSources() {
        return getProjectParser().listSources().stream()
                .map(Path::toFile)
                .collect(Collectors.toList());
    }

    /**
     * This flag makes the provenance lookup run at most once, even when it yields null, so the
     * four input getters don't repeat the git scan.
     */
    private boolean triedToLoadProvenance = false;
    @Nullable
    private GitProvenance gitProvenance;

    @Internal
    @Nullable
    GitProvenance getGitProvenance() {
        if(gitProvenance == null && !triedToLoadProvenance) {
            this.triedToLoadProvenance = true;
            this.gitProvenance = GitProvenance.fromProjectDirectory(getProject().getRootProject().getProjectDir().toPath(),
                    BuildEnvironment.build(System::getenv));
        }
        return gitProvenance;
    }

    @Input
    @Optional
    @Nullable
    public String getChange() {
        // Null when no provenance was found; @Optional lets Gradle accept the null input value.
        return getGitProvenance() == null ? null : getGitProvenance().getChange();
    }

    @Input
    @Optional
    @Nullable
    public String getBranch() {
        return getGitProvenance() == null ? null : getGitProvenance().getBranch();
    }

    @Input
    @Optional
    @Nullable
    public String getOrigin() {
        return getGitProvenance() == null ? null : getGitProvenance().getOrigin();
    }

    @Input
    @Optional
    @Nullable
    public GitProvenance.EOL getEol() {
        return getGitProvenance() == null ? null : getGitProvenance().getEol();
    }

    @OutputDirectory
    public File getOutputDir() {
        // Lookup order is the Gradle project property moderne.lstOutputDirectory, then the JVM
        // system property of the same name, then <buildDir>/rewrite/lsts.
        return java.util.Optional.ofNullable(
                java.util.Optional.ofNullable(getProject().findProperty("moderne.lstOutputDirectory"))
                    .map(Object::toString)
                    .orElse(System.getProperty("moderne.lstOutputDirectory")))
                .map(File::new)
                .orElse(new File(getProject().getBuildDir(), "rewrite/lsts"));
    }

    @Override
    @Internal
    protected DelegatingSerializingProjectParser getProjectParser() {
        // The parser is created on first use through ModernePlugin and cached in the inherited
        // field; the cast requires that factory to return a DelegatingSerializingProjectParser.
        if (gpp == null) {
            gpp = ModernePlugin.getProjectParser(getProject(), extension, resolveDependenciesTask);
        }
        return (DelegatingSerializingProjectParser) gpp;
    }

    @TaskAction
    public void run() {
        // Writes under <outputDir>/<projectName>, which is the same directory the run and dry-run
        // tasks read; the callback logs generation errors at info level with the project path.
        getProjectParser().writeAstFile(getOutputDir().toPath().resolve(getProject().getName()), dumpGcActivity,
                throwable -> logger.info("Error during moderne ast generation in project \"{}\"", getProject().getPath(), throwable));
    }
}
