// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.gradle;

import org.gradle.api.Project;
import org.jspecify.annotations.Nullable;

import java.io.File;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Settings shared by the parsers of every project of a build.
 */
public class RewriteExtension {
    private final Project project;
    private @Nullable Supplier<File> checkstyleConfigProvider;
    private @Nullable Supplier<Map<String, Object>> checkstylePropertiesProvider;

    public RewriteExtension(Project project) {
        this.project = project;
    }

    public void setCheckstyleConfigProvider(Supplier<File> checkstyleConfigProvider) {
        this.checkstyleConfigProvider = checkstyleConfigProvider;
    }

    public void setCheckstylePropertiesProvider(Supplier<Map<String, Object>> checkstylePropertiesProvider) {
        this.checkstylePropertiesProvider = checkstylePropertiesProvider;
    }
}
