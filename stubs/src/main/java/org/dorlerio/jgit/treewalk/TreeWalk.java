// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
// The jgit classes under org.dorlerio.jgit hand on to org.eclipse.jgit.
package org.dorlerio.jgit.treewalk;

import org.dorlerio.jgit.lib.FileMode;
import org.dorlerio.jgit.lib.ObjectId;
import org.dorlerio.jgit.lib.Repository;
import org.dorlerio.jgit.treewalk.filter.PathFilter;

import java.io.IOException;

public class TreeWalk implements AutoCloseable {
    private final org.eclipse.jgit.treewalk.TreeWalk delegate;

    public TreeWalk(Repository repository) {
        this.delegate = new org.eclipse.jgit.treewalk.TreeWalk(repository.unwrap());
    }

    public int addTree(ObjectId id) throws IOException {
        return delegate.addTree(id.unwrap());
    }

    public void setRecursive(boolean recursive) {
        delegate.setRecursive(recursive);
    }

    /**
     * Takes only a PathFilter, while JGit's TreeWalk.setFilter accepts any TreeFilter.
     */
    public void setFilter(PathFilter filter) {
        delegate.setFilter(filter.unwrap());
    }

    public boolean next() throws IOException {
        return delegate.next();
    }

    public ObjectId getObjectId(int nth) {
        return ObjectId.of(delegate.getObjectId(nth));
    }

    public FileMode getFileMode(int nth) {
        return new FileMode(delegate.getFileMode(nth));
    }

    @Override
    public void close() {
        delegate.close();
    }
}
