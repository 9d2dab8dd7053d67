package io.moderne.trigrep;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class ShardMetaTest {

    @Test
    void tombstonesAreAddedRemovedAndDeletedWithTheSidecar(@TempDir Path dir) throws Exception {
        Path shard = dir.resolve("s.zoekt");
        ShardMeta.write(shard, new ShardMeta.Metadata(List.of(
                new ShardMeta.RepoEntry("a", false), new ShardMeta.RepoEntry("b", false))));

        ShardMeta.tombstone(shard, "a"); // existing entry is replaced
        ShardMeta.tombstone(shard, "c"); // new entry is added
        ShardMeta.tombstone(shard, "c"); // already tombstoned: no duplicate
        assertEquals(Set.of("a", "c"), ShardMeta.tombstonedRepos(shard));
        assertEquals(3, ShardMeta.read(shard).getRepos().size());
        assertTrue(Files.exists(dir.resolve("s.meta")));

        ShardMeta.removeTombstone(shard, "a");
        assertEquals(Set.of("c"), ShardMeta.tombstonedRepos(shard));
        assertEquals(2, ShardMeta.read(shard).getRepos().size());

        ShardMeta.delete(shard);
        assertFalse(Files.exists(dir.resolve("s.meta")));
        assertTrue(ShardMeta.tombstonedRepos(shard).isEmpty());
    }
}
