/*
 * Reads and writes a JSON sidecar next to a shard file that records, for each repository name,
 * whether that repository is tombstoned. Every operation derives the sidecar path through
 * metaPath. tombstone and removeTombstone read the whole list, change a mutable copy and hand it
 * to write, which replaces the file by moving a temporary file over it. A missing sidecar reads as
 * an empty list.
 */
package io.moderne.trigrep;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Sidecar metadata for Zoekt shard files.
 * JSON file next to the shard with a .meta extension, tracking which repos in a shard are tombstoned.
 */
public final class ShardMeta {

    /**
     * Unknown JSON properties are ignored on read, and null properties are left out on write, so
     * an entry with a null name is written with only its tombstone flag.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private ShardMeta() {
    }

    public static Path metaPath(Path shardFile) {
        // A trailing .zoekt extension is replaced with .meta
        String name = shardFile.getFileName().toString();
        // For example, /data/shard-1.zoekt gives /data/shard-1.meta; the $ anchor leaves any
        // earlier .zoekt in the name untouched.
        String metaName = name.replaceAll("\\.zoekt$", ".meta");
        return shardFile.resolveSibling(metaName);
    }

    public static Metadata read(Path shardFile) throws IOException {
        Path meta = metaPath(shardFile);
        // A missing sidecar means no repository is tombstoned, and nothing is created on disk.
        if (!Files.exists(meta)) {
            return new Metadata(Collections.emptyList());
        }
        return MAPPER.readValue(Files.readAllBytes(meta), Metadata.class);
    }

    public static void write(Path shardFile, Metadata metadata) throws IOException {
        Path meta = metaPath(shardFile);
        // Writing a sibling .tmp file and then moving it means readers see either the old file or
        // the complete new one. ATOMIC_MOVE throws if the file system cannot rename atomically,
        // and the .tmp file is then left behind.
        Path tmp = meta.resolveSibling(meta.getFileName() + ".tmp");
        MAPPER.writeValue(tmp.toFile(), metadata);
        Files.move(tmp, meta, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Mark a repo as tombstoned.
     */
    public static void tombstone(Path shardFile, String repoName) throws IOException {
        Metadata meta = read(shardFile);
        // The list is copied because the one from read may be the immutable empty list.
        List<RepoEntry> repos = new ArrayList<>(meta.getRepos());

        // Nothing to do if the repo is already tombstoned
        for (RepoEntry entry : repos) {
            if (repoName.equals(entry.getName()) && entry.isTombstone()) {
                return;
            }
        }

        // If the repo already exists, replace it with a tombstoned entry. Otherwise add a new entry.
        boolean found = false;
        // Only the first entry with the name is replaced; tombstoning a in [a(false), a(false)]
        // gives [a(true), a(false)].
        for (int idx = 0; idx < repos.size(); idx++) {
            if (repoName.equals(repos.get(idx).getName())) {
                repos.set(idx, new RepoEntry(repoName, true));
                found = true;
                break;
            }
        }
        if (!found) {
            repos.add(new RepoEntry(repoName, true));
        }
        write(shardFile, new Metadata(repos));
    }

    /**
     * Remove a tombstone entry for a repository.
     */
    public static void removeTombstone(Path shardFile, String repoName) throws IOException {
        Metadata meta = read(shardFile);
        List<RepoEntry> repos = new ArrayList<>(meta.getRepos());
        // This removes every entry with the name, tombstoned or not, and the file is rewritten
        // even when nothing matched.
        repos.removeIf(e -> repoName.equals(e.getName()));
        write(shardFile, new Metadata(repos));
    }

    /**
     * Get the set of tombstoned repo names.
     */
    public static Set<String> tombstonedRepos(Path shardFile) throws IOException {
        Metadata meta = read(shardFile);
        // A set is used, so a name listed more than once appears only once.
        Set<String> result = new HashSet<>();
        for (RepoEntry entry : meta.getRepos()) {
            if (entry.isTombstone()) {
                result.add(entry.getName());
            }
        }
        return result;
    }

    public static void delete(Path shardFile) throws IOException {
        // This returns quietly when no sidecar exists.
        Files.deleteIfExists(metaPath(shardFile));
    }

    public static class Metadata {
        private List<RepoEntry> repos;

        /**
         * Jackson can use this constructor; repos starts empty, so a JSON object without a repos
         * property reads as an empty list.
         */
        public Metadata() {
            this.repos = Collections.emptyList();
        }

        public Metadata(List<RepoEntry> repos) {
            this.repos = repos != null ? repos : Collections.emptyList();
        }

        public List<RepoEntry> getRepos() {
            return repos;
        }

        public void setRepos(List<RepoEntry> repos) {
            this.repos = repos;
        }

        /**
         * Counts entries with the flag set, so a name tombstoned in two entries counts twice.
         */
        public int tombstoneCount() {
            int count = 0;
            for (RepoEntry entry : repos) {
                if (entry.isTombstone()) {
                    count++;
                }
            }
            return count;
        }
    }

    public static class RepoEntry {
        private String name;
        private boolean tombstone;

        public RepoEntry() {
        }

        public RepoEntry(String name, boolean tombstone) {
            this.name = name;
            this.tombstone = tombstone;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isTombstone() {
            return tombstone;
        }

        public void setTombstone(boolean tombstone) {
            this.tombstone = tombstone;
        }
    }
}
