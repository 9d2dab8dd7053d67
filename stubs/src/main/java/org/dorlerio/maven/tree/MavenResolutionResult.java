// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.maven.tree;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.With;
import org.dorlerio.marker.Marker;
import org.jspecify.annotations.Nullable;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The Maven model of one project: its POM, its modules and parent (which may point back at it),
 * its dependencies by scope and the settings it was resolved with. The managed reference numbers a
 * result so that a repeat can be written as a reference to it; {@code unsafeSet*} fill in the
 * links after construction.
 */
@Getter
@AllArgsConstructor
public class MavenResolutionResult implements Marker {
    @Nullable UUID id;
    @Nullable Integer managedReference;
    @With
    @Nullable Pom pom;
    @Nullable List<MavenResolutionResult> modules;
    @Nullable MavenResolutionResult parent;
    @Nullable Map<String, List<String>> dependencies;
    @Nullable String mavenSettings;
    @Nullable List<String> activeProfiles;
    @Nullable Map<String, String> userProperties;

    public List<MavenResolutionResult> getModules() {
        return modules == null ? List.of() : modules;
    }

    public void unsafeSet(@Nullable UUID id, @Nullable Pom pom, @Nullable List<MavenResolutionResult> modules,
                          @Nullable MavenResolutionResult parent, @Nullable Map<String, List<String>> dependencies) {
        this.id = id;
        this.pom = pom;
        this.modules = modules;
        this.parent = parent;
        this.dependencies = dependencies;
    }

    public void unsafeSetModules(@Nullable List<MavenResolutionResult> modules) {
        this.modules = modules;
    }

    public void unsafeSetParent(@Nullable MavenResolutionResult parent) {
        this.parent = parent;
    }

    public void unsafeSetManagedReference(@Nullable Integer managedReference) {
        this.managedReference = managedReference;
    }
}
