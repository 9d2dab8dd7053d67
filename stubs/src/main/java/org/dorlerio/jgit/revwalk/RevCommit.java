// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
// The jgit classes under org.dorlerio.jgit hand on to org.eclipse.jgit.
package org.dorlerio.jgit.revwalk;

import org.dorlerio.jgit.lib.ObjectId;

public class RevCommit {
    private final org.eclipse.jgit.revwalk.RevCommit delegate;

    RevCommit(org.eclipse.jgit.revwalk.RevCommit delegate) {
        this.delegate = delegate;
    }

    public ObjectId getTree() {
        return ObjectId.of(delegate.getTree());
    }
}
