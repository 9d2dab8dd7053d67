// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
// The jgit classes under org.dorlerio.jgit hand on to org.eclipse.jgit.
package org.dorlerio.jgit.lib;

import java.io.File;
import java.io.IOException;

public class RepositoryBuilder {
    private final org.eclipse.jgit.lib.RepositoryBuilder delegate = new org.eclipse.jgit.lib.RepositoryBuilder();

    public RepositoryBuilder findGitDir(File current) {
        delegate.findGitDir(current);
        return this;
    }

    public File getGitDir() {
        return delegate.getGitDir();
    }

    public Repository build() throws IOException {
        return new Repository(delegate.build());
    }
}
