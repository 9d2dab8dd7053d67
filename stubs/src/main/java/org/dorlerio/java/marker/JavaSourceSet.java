// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.java.marker;

import lombok.Value;
import lombok.With;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.Marker;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The source set a Java file belongs to: its classpath types, and those types grouped by the
 * coordinates of the artifact that holds them.
 */
@Value
@With
public class JavaSourceSet implements Marker {
    UUID id;
    String name;
    List<JavaType.FullyQualified> classpath;
    Map<String, List<JavaType.FullyQualified>> gavToTypes;
}
