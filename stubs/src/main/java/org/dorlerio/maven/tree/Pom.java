// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.maven.tree;

import lombok.Value;
import lombok.With;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * A resolved POM: its coordinates and the coordinates of the dependencies it requests.
 */
@Value
@With
public class Pom {
    String groupId;
    String artifactId;
    String version;
    List<String> requestedDependencies;

    /**
     * Drops repeated dependency requests, keeping the first of each; the same POM comes back when
     * there is none.
     */
    public Pom deduplicate() {
        List<String> distinct = new ArrayList<>(new LinkedHashSet<>(requestedDependencies));
        return distinct.size() == requestedDependencies.size() ? this : withRequestedDependencies(distinct);
    }
}
