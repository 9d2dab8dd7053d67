/*
 * Builds, once per project directory, the markers every written source file shares: LST and
 * operating system provenance, the build tool, and the CI build environment and git provenance
 * when found. It also opens the enclosing git repository and resolves HEAD's tree. addMarkers then
 * stamps each file with those markers plus a GitTreeEntry looked up by path in that tree. The
 * repository stays open until close, so callers hold this in try-with-resources, as LstWriter
 * does.
 */
package io.moderne.cli.parsing;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.dorlerio.PathUtils;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.jgit.lib.ObjectId;
import org.dorlerio.jgit.lib.Repository;
import org.dorlerio.jgit.lib.RepositoryBuilder;
import org.dorlerio.jgit.revwalk.RevCommit;
import org.dorlerio.jgit.revwalk.RevWalk;
import org.dorlerio.jgit.treewalk.TreeWalk;
import org.dorlerio.jgit.treewalk.filter.PathFilter;
import org.dorlerio.marker.BuildTool;
import org.dorlerio.marker.GitProvenance;
import org.dorlerio.marker.GitTreeEntry;
import org.dorlerio.marker.LstProvenance;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markers;
import org.dorlerio.marker.OperatingSystemProvenance;
import org.dorlerio.marker.ci.BuildEnvironment;

public class CommonMarkers implements Closeable {
    private final List<Marker> markers = new ArrayList<>();

    private final @Nullable Repository repository;
    private final @Nullable ObjectId headTree;

    public CommonMarkers(Path projectDir, String cliVersion, String astWriteVersion) {
        markers.add(new LstProvenance(
            Tree.randomId(),
            LstProvenance.Type.Cli,
            cliVersion,
            astWriteVersion,
            Instant.now())
        );

        markers.add(OperatingSystemProvenance.current());
        markers.add(new BuildTool(Tree.randomId(), BuildTool.Type.ModerneCli, cliVersion));

        BuildEnvironment buildEnvironment = BuildEnvironment.build(System::getenv);
        if (buildEnvironment != null) {
            markers.add(buildEnvironment);
        }

        // Receives the build environment even when BuildEnvironment.build returned null.
        GitProvenance gitProvenance = GitProvenance.fromProjectDirectory(projectDir, buildEnvironment);
        if (gitProvenance != null) {
            markers.add(gitProvenance);
        }

        // Keep the JGit Repository open for reuse across all addMarkers calls
        Repository repo = null;
        ObjectId tree = null;
        try {
            RepositoryBuilder repoBuilder = new RepositoryBuilder()
                    .findGitDir(projectDir.toFile());

            // findGitDir leaves the git dir null when no repository encloses projectDir;
            // repository and headTree then stay null, and lookupGitTreeEntry returns null for
            // every file.
            if (repoBuilder.getGitDir() != null) {
                repo = repoBuilder.build();
                // HEAD resolves to null in a repository without commits; the repository stays open
                // but headTree is null, so lookups still return null.
                ObjectId head = repo.resolve("HEAD");
                if (head != null) {
                    try (RevWalk revWalk = new RevWalk(repo)) {
                        RevCommit commit = revWalk.parseCommit(head);
                        tree = commit.getTree();
                    }
                }
            }
        } catch (IllegalArgumentException | IOException ignored) {
            // Ignore, can't determine git state
            if (repo != null) {
                repo.close();
                repo = null;
            }
        }
        this.repository = repo;
        this.headTree = tree;
    }

    /**
     * The shared markers are the same instances for every file, created once in the constructor,
     * and are merged with addIfAbsent.
     */
    public SourceFile addMarkers(SourceFile sourceFile) {
        Markers sourceFileMarkers = sourceFile.getMarkers();
        for (Marker marker : markers) {
            sourceFileMarkers = sourceFileMarkers.addIfAbsent(marker);
        }
        // A GitTreeEntry the file already carries is kept, and no lookup is made.
        if (!sourceFileMarkers.findFirst(GitTreeEntry.class).isPresent()) {
            GitTreeEntry entry = lookupGitTreeEntry(sourceFile.getSourcePath());
            if (entry != null) {
                sourceFileMarkers = sourceFileMarkers.add(entry);
            }
        }
        return sourceFile.withMarkers(sourceFileMarkers);
    }

    private @Nullable GitTreeEntry lookupGitTreeEntry(Path sourcePath) {
        if (repository == null || headTree == null) {
            return null;
        }
        // Git tree paths use forward slashes and are relative to the repository root, so a path
        // such as src\A.java is turned into src/A.java before filtering.
        String path = PathUtils.separatorsToUnix(sourcePath.toString());
        // A new TreeWalk is made for each lookup over the cached HEAD tree; the first match
        // supplies the blob id in hex and the raw file mode bits.
        try (TreeWalk treeWalk = new TreeWalk(repository)) {
            treeWalk.addTree(headTree);
            treeWalk.setRecursive(true);
            treeWalk.setFilter(PathFilter.create(path));
            if (treeWalk.next()) {
                return new GitTreeEntry(
                        Tree.randomId(),
                        treeWalk.getObjectId(0).name(),
                        treeWalk.getFileMode(0).getBits());
            }
        } catch (IOException ignored) {
            // Ignore, can't determine git tree entry
        }
        return null;
    }

    @Override
    public void close() {
        if (repository != null) {
            repository.close();
        }
    }
}
