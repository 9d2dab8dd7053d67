/*
 * Gradle task that writes a project's LST output into the directory named by the
 * moderne.lstOutputDirectory project property. The plugin configures it through chained setters
 * before it runs. getProjectParser then builds the parser once from the extension, classpath and
 * version strings and caches it. The Git change, branch, origin and line-ending values are
 * optional task inputs, so the cacheable task's key changes when the provenance does. run hands
 * the output path and an error logger to the parser.
 */
package io.moderne.gradle;

import io.moderne.cli.metrics.ScheduledMetricsWriter;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Objects;

import org.gradle.api.DefaultTask;
import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.CacheableTask;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.Optional;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.TaskAction;
import org.jspecify.annotations.Nullable;
import org.dorlerio.gradle.GradleProjectParser;
import org.dorlerio.gradle.RewriteExtension;
import org.dorlerio.marker.GitProvenance;

@CacheableTask
@SuppressWarnings("CdiInjectionPointsInspection")
public class ModerneLstTask extends DefaultTask {
    private static final Logger logger = Logging.getLogger(ModerneLstTask.class);

    private @Nullable String cliVersion;
    private @Nullable String astWriteVersion;

    private @Nullable RewriteExtension extension;
    private @Nullable List<URL> classpath;

    private @Nullable ScheduledMetricsWriter metrics;
    /**
     * Held as the general parser type, but the only assignment stores a
     * DelegatingSerializingProjectParser, which is what lets the cast in getProjectParser succeed.
     */
    private @Nullable GradleProjectParser gpp;

    private @Nullable GitProvenance gitProvenance;

    public ModerneLstTask setCliVersion(String cliVersion) {
        this.cliVersion = cliVersion;
        return this;
    }

    public ModerneLstTask setMetricsWriter(ScheduledMetricsWriter metrics) {
        this.metrics = metrics;
        return this;
    }

    public ModerneLstTask setAstWriteVersion(String astWriteVersion) {
        this.astWriteVersion = astWriteVersion;
        return this;
    }

    public ModerneLstTask setExtension(RewriteExtension extension) {
        this.extension = extension;
        return this;
    }

    public ModerneLstTask setClasspath(List<URL> classpath) {
        this.classpath = classpath;
        return this;
    }

    public ModerneLstTask setGitProvenance(@Nullable GitProvenance gitProv) {
        this.gitProvenance = gitProv;
        return this;
    }

    @Input
    @Optional
    public @Nullable String getChange() {
        // Null when no provenance was set, which @Optional allows; the same holds for the branch,
        // origin and EOL inputs below.
        return gitProvenance == null ? null : gitProvenance.getChange();
    }

    @Input
    @Optional
    public @Nullable String getBranch() {
        return gitProvenance == null ? null : gitProvenance.getBranch();
    }

    @Input
    @Optional
    public @Nullable String getOrigin() {
        return gitProvenance == null ? null : gitProvenance.getOrigin();
    }

    @Input
    @Optional
    public GitProvenance.@Nullable EOL getEol() {
        return gitProvenance == null ? null : gitProvenance.getEol();
    }

    @OutputDirectory
    public File getOutputDir() {
        // The property must be defined and non-null or this throws; a relative value resolves
        // against the project directory through Project.file.
        return getProject().file(Objects.requireNonNull(getProject().property("moderne.lstOutputDirectory")));
    }

    @Internal
    @SuppressWarnings("NotNullFieldNotInitialized")
    protected DelegatingSerializingProjectParser getProjectParser() {
        // Built on the first call only. The extension and classpath must be set by then, while the
        // two version strings may still be null.
        if (gpp == null) {
            if (extension == null) {
                throw new IllegalArgumentException("Must configure extension");
            }
            if (classpath == null) {
                throw new IllegalArgumentException("Must configure classpath");
            }
            gpp = new DelegatingSerializingProjectParser(getProject(), extension, cliVersion, astWriteVersion, classpath);
        }
        return (DelegatingSerializingProjectParser) gpp;
    }

    @TaskAction
    public void run() {
        // Failures the parser passes to this handler are logged at info level with the project
        // path; the handler itself does not rethrow them.
        getProjectParser().writeAstFile(getOutputDir().toPath(), throwable -> logger.info("Error during moderne ast generation in project \"{}\"", getProject().getPath(), throwable));
    }

}
