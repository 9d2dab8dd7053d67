// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.gradle;

/**
 * Parses the projects of a Gradle build. The stand-in names no members: this program calls none
 * through this type.
 */
public interface GradleProjectParser {
}
