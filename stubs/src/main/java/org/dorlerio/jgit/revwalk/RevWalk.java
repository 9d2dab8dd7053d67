// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
// The jgit classes under org.dorlerio.jgit hand on to org.eclipse.jgit.
package org.dorlerio.jgit.revwalk;

import org.dorlerio.jgit.lib.ObjectId;
import org.dorlerio.jgit.lib.Repository;

import java.io.IOException;

public class RevWalk implements AutoCloseable {
    private final org.eclipse.jgit.revwalk.RevWalk delegate;

    public RevWalk(Repository repository) {
        this.delegate = new org.eclipse.jgit.revwalk.RevWalk(repository.unwrap());
    }

    public RevCommit parseCommit(ObjectId id) throws IOException {
        return new RevCommit(delegate.parseCommit(id.unwrap()));
    }

    @Override
    public void close() {
        delegate.close();
    }
}
