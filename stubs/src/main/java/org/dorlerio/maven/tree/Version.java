// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.maven.tree;

/**
 * A dotted version such as 8.1.2, compared segment by segment: numbers numerically, anything else
 * as text.
 */
public class Version implements Comparable<Version> {
    private final String version;
    private final String[] segments;

    public Version(String version) {
        this.version = version;
        this.segments = version.trim().split("[.-]");
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(segments.length, other.segments.length); i++) {
            String a = i < segments.length ? segments[i] : "0";
            String b = i < other.segments.length ? other.segments[i] : "0";
            int c = a.matches("\\d+") && b.matches("\\d+") ?
                    Long.compare(Long.parseLong(a), Long.parseLong(b)) : a.compareTo(b);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    @Override
    public String toString() {
        return version;
    }
}
