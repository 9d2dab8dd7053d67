// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio;

public final class PathUtils {
    private PathUtils() {
    }

    public static String separatorsToUnix(String path) {
        return path.replace('\\', '/');
    }
}
