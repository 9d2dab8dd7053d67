// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
// The jgit classes under org.dorlerio.jgit hand on to org.eclipse.jgit.
package org.dorlerio.jgit.treewalk.filter;

public class PathFilter {
    private final org.eclipse.jgit.treewalk.filter.PathFilter delegate;

    private PathFilter(org.eclipse.jgit.treewalk.filter.PathFilter delegate) {
        this.delegate = delegate;
    }

    public static PathFilter create(String path) {
        return new PathFilter(org.eclipse.jgit.treewalk.filter.PathFilter.create(path));
    }

    public org.eclipse.jgit.treewalk.filter.PathFilter unwrap() {
        return delegate;
    }
}
