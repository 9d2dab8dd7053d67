// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.marker;

import lombok.Value;
import lombok.With;
import org.dorlerio.Tree;
import org.dorlerio.marker.ci.BuildEnvironment;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.jspecify.annotations.Nullable;

import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

/**
 * Where the sources come from: the origin remote, the branch and the commit of the git work tree
 * that holds the project.
 */
@Value
@With
public class GitProvenance implements Marker {
    UUID id;
    @Nullable String origin;
    @Nullable String branch;
    @Nullable String change;
    @Nullable EOL eol;

    public enum EOL {
        CRLF, LF, Native
    }

    /**
     * Null when the directory is not inside a git work tree or the repository can't be read.
     */
    public static @Nullable GitProvenance fromProjectDirectory(Path projectDir, @Nullable BuildEnvironment environment) {
        FileRepositoryBuilder builder = new FileRepositoryBuilder().findGitDir(projectDir.toFile());
        if (builder.getGitDir() == null) {
            return null;
        }
        try (Repository repository = builder.build()) {
            ObjectId head = repository.resolve("HEAD");
            String eol = repository.getConfig().getString("core", null, "eol");
            return new GitProvenance(Tree.randomId(),
                    repository.getConfig().getString("remote", "origin", "url"),
                    repository.getBranch(),
                    head == null ? null : head.name(),
                    "crlf".equalsIgnoreCase(eol) ? EOL.CRLF : "lf".equalsIgnoreCase(eol) ? EOL.LF : EOL.Native);
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
