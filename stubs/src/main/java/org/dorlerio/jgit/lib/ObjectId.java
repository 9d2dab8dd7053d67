// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
// The jgit classes under org.dorlerio.jgit hand on to org.eclipse.jgit.
package org.dorlerio.jgit.lib;

public class ObjectId {
    final org.eclipse.jgit.lib.ObjectId delegate;

    ObjectId(org.eclipse.jgit.lib.ObjectId delegate) {
        this.delegate = delegate;
    }

    public static ObjectId of(org.eclipse.jgit.lib.ObjectId id) {
        return id == null ? null : new ObjectId(id);
    }

    public org.eclipse.jgit.lib.ObjectId unwrap() {
        return delegate;
    }

    public String name() {
        return delegate.name();
    }
}
