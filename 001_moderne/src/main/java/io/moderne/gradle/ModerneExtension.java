/*
 * Holds the organization and repository set in the moderne extension block, falling back to the
 * project properties "organization" and "repository" when no value was set.
 */
package io.moderne.gradle;

import org.gradle.api.Project;
import org.dorlerio.internal.lang.Nullable;

public class ModerneExtension {
    private String organization;
    private String repository;

    private final Project project;

    public ModerneExtension(Project project) {
        this.project = project;
    }

    public @Nullable String getOrganization() {
        if(organization == null) {
            // This fallback is consulted only while the field is null. It returns null when the
            // property is absent, and the cast fails if the value is not a String.
            return (String) project.findProperty("organization");
        }
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public @Nullable String getRepository() {
        if(repository == null) {
            return (String) project.findProperty("repository");
        }
        return repository;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }
}
