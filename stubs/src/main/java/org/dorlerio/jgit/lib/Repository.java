// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
// The jgit classes under org.dorlerio.jgit hand on to org.eclipse.jgit.
package org.dorlerio.jgit.lib;

import java.io.IOException;

public class Repository implements AutoCloseable {
    private final org.eclipse.jgit.lib.Repository delegate;

    Repository(org.eclipse.jgit.lib.Repository delegate) {
        this.delegate = delegate;
    }

    public org.eclipse.jgit.lib.Repository unwrap() {
        return delegate;
    }

    public ObjectId resolve(String revstr) throws IOException {
        return ObjectId.of(delegate.resolve(revstr));
    }

    @Override
    public void close() {
        delegate.close();
    }
}
