package io.moderne.cli.build;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import lombok.Value;

/**
 * The partitions an inclusion file names. Each line that is not blank and does not start with
 * {@code #} is {@code name=pattern}, the pattern in the form {@link FileInclusion} reads.
 */
@Value
public class MultiPartitionInclusion {
    List<PartitionSpec> partitions;

    public static MultiPartitionInclusion readFromFile(Path inclusionFile) throws IOException {
        List<PartitionSpec> partitions = new ArrayList<>();
        for (String line : Files.readAllLines(inclusionFile)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int eq = line.indexOf('=');
            if (eq <= 0) {
                throw new IOException("Expected name=pattern in " + inclusionFile + ": " + line);
            }
            partitions.add(new PartitionSpec(line.substring(0, eq).trim(), line.substring(eq + 1).trim()));
        }
        return new MultiPartitionInclusion(partitions);
    }

    /**
     * With more than one partition, each is written to a directory of its own.
     */
    public boolean isMultiPartition() {
        return partitions.size() > 1;
    }

    @Value
    public static class PartitionSpec {
        String name;
        String pattern;
    }
}
