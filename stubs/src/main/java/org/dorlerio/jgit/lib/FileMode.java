// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
// The jgit classes under org.dorlerio.jgit hand on to org.eclipse.jgit.
package org.dorlerio.jgit.lib;

public class FileMode {
    private final org.eclipse.jgit.lib.FileMode delegate;

    public FileMode(org.eclipse.jgit.lib.FileMode delegate) {
        this.delegate = delegate;
    }

    public int getBits() {
        return delegate.getBits();
    }
}
