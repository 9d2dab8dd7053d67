/*
 * Unchecked error raised when an LST partition file exceeds MAX_LST_SIZE (44 MiB, which is
 * 46,137,344 bytes), with a message naming the file and the repository.
 */
package io.moderne.serialization.jackson;

import io.moderne.serialization.LstMetadata;

import java.nio.file.Path;

public final class LstTooLargeException extends RuntimeException {
    public static final long MAX_LST_SIZE = 44L * 1024L * 1024L;

    public LstTooLargeException(LstMetadata lstMetadata, Path currentPath, long size) {
        // The size is shown in whole megabytes by integer division, so 50,000,000 bytes becomes
        // 47.
        super(String.format("LST partition %s for repository %s at is too large to load into memory. It is %d MB",
                currentPath.getFileName(),
                repositoryName(lstMetadata),
                size / (1024L * 1024L)));
    }

    /**
     * Builds origin/path@branch[buildId] from the non-null parts, with each separator added only
     * along with its part, so a lone path gives "/path"; with no parts at all it gives "unknown".
     */
    private static StringBuilder repositoryName(LstMetadata lstMetadata) {
        StringBuilder builder = new StringBuilder();
        if (lstMetadata.getOrigin() != null) {
            builder.append(lstMetadata.getOrigin());
        }
        if (lstMetadata.getPath() != null) {
            builder.append("/").append(lstMetadata.getPath());
        }
        if (lstMetadata.getBranch() != null) {
            builder.append("@").append(lstMetadata.getBranch());
        }
        if (lstMetadata.getBuildId() != null) {
            builder.append("[").append(lstMetadata.getBuildId()).append("]");
        }
        if (builder.length() == 0) {
            builder.append("unknown");
        }
        return builder;
    }
}
