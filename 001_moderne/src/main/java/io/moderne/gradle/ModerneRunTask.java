/*
 * Rewrite run task that works on the LST directories produced by the ModerneAstTask instances
 * registered through astTask. Each registered task also becomes a dependency of this one. Unlike
 * the dry-run task, it passes whole directories rather than individual .lst files to the parser's
 * run method.
 */
package io.moderne.gradle;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.gradle.api.logging.Logger;
import org.gradle.api.logging.Logging;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;
import org.dorlerio.gradle.RewriteRunTask;

public class ModerneRunTask extends RewriteRunTask {
    private static final Logger logger = Logging.getLogger(ModerneRunTask.class);

    private final List<ModerneAstTask> astTasks = new ArrayList<>();

    public void astTask(ModerneAstTask astTask) {
        dependsOn(astTask);
        astTasks.add(astTask);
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
        // One path per registered AST task, <outputDir>/<projectName>, which is where
        // ModerneAstTask writes; with no registered tasks the list is empty.
        List<Path> lstDirs = astTasks.stream()
                .map(astTask -> new File(astTask.getOutputDir(), astTask.getProject().getName()))
                .map(File::toPath)
                .collect(Collectors.toList());

        getProjectParser().run(
                lstDirs,
                throwable -> logger.info("Error during rewrite dry run", throwable)
        );
    }
}
