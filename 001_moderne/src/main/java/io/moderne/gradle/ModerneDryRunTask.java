/*
 * Dry-run variant of the rewrite task that works from LST files already written, instead of
 * reparsing sources. astTask makes each ModerneAstTask a dependency and records it. At execution,
 * run gathers the .lst files from each recorded task's project directory. It hands them, together
 * with the report path, to the project parser's dryRun.
 */
package io.moderne.gradle;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;
import org.dorlerio.gradle.RewriteDryRunTask;

public class ModerneDryRunTask extends RewriteDryRunTask {
    private static final Logger logger = Logging.getLogger(ModerneDryRunTask.class);

    private final List<ModerneAstTask> astTasks = new ArrayList<>();

    /**
     * Returns this so that several AST tasks can be registered in one chained call.
     */
    public ModerneDryRunTask astTask(ModerneAstTask astTask) {
        dependsOn(astTask);
        astTasks.add(astTask);
        return this;
    }

    @Override
    @Internal
    protected DelegatingSerializingProjectParser getProjectParser() {
        if (gpp == null) {
            gpp = ModernePlugin.getProjectParser(getProject(), extension, resolveDependenciesTask);
        }
        return (DelegatingSerializingProjectParser) gpp;
    }

    @TaskAction
    public void run() {
        List<Path> astFiles = astTasks.stream()
                .map(astTask -> new File(astTask.getOutputDir(), astTask.getProject().getName()))
                .flatMap(d -> {
                    // listFiles returns null when the directory is missing or unreadable, so such
                    // a task contributes no files; only top-level files ending in .lst are picked
                    // up.
                    File[] lstFiles = d.listFiles(f -> f.getName().endsWith(".lst"));
                    return lstFiles != null ? Stream.of(lstFiles) : Stream.of(new File[0]);
                })
                .map(File::toPath)
                .collect(Collectors.toList());

        getProjectParser().dryRun(
                astFiles,
                getReportPath().toPath(),
                false,
                throwable -> logger.info("Error during rewrite dry run", throwable)
        );
    }
}
