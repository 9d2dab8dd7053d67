package io.moderne.gradle;

import java.util.UUID;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.TaskAction;

/**
 * Generates a random id that identifies the current build.
 */
public class BuildIdTask extends DefaultTask {
    /**
     * Chosen once per task instance, so every task handed this instance reads the same id.
     */
    private final String buildId = UUID.randomUUID().toString();

    @Internal
    String getBuildId() {
        return buildId;
    }

    @TaskAction
    public void action() {

    }
}
