// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import org.dorlerio.marker.Markers;

import java.util.UUID;

/**
 * A node of a source file's tree. The class id travels with it, so a list of trees reads back as
 * the same classes.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@c")
public interface Tree {
    static UUID randomId() {
        return UUID.randomUUID();
    }

    UUID getId();

    Markers getMarkers();

    <T extends Tree> T withMarkers(Markers markers);

    /**
     * Trees without children of their own are handed to the visitor's default.
     */
    default <R extends Tree, P> R accept(TreeVisitor<R, P> v, P p) {
        return v.defaultValue(this, p);
    }
}
