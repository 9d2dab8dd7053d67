package io.moderne.cli.build;

import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.List;

/**
 * Which files of a repository are included: one or more comma-separated glob patterns over paths
 * relative to the repository root, such as {@code app/**,lib/*.gradle}.
 */
public class FileInclusion {
    private final List<PathMatcher> fileMatchers = new ArrayList<>();
    /**
     * A pattern that ends in {@code /**} also includes the directory it names.
     */
    private final List<PathMatcher> directoryMatchers = new ArrayList<>();

    public FileInclusion(String pattern) {
        FileSystem fs = FileSystems.getDefault();
        for (String glob : pattern.split(",")) {
            glob = glob.trim();
            if (glob.isEmpty()) {
                continue;
            }
            fileMatchers.add(fs.getPathMatcher("glob:" + glob));
            if (glob.endsWith("/**")) {
                directoryMatchers.add(fs.getPathMatcher("glob:" + glob.substring(0, glob.length() - 3)));
            }
        }
    }

    public boolean isIncluded(Path path) {
        return isIncluded(path, false);
    }

    public boolean isIncluded(Path path, boolean isDirectory) {
        for (PathMatcher matcher : fileMatchers) {
            if (matcher.matches(path)) {
                return true;
            }
        }
        if (isDirectory) {
            for (PathMatcher matcher : directoryMatchers) {
                if (matcher.matches(path)) {
                    return true;
                }
            }
        }
        return false;
    }
}
