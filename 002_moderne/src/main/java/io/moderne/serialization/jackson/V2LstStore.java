package io.moderne.serialization.jackson;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Metrics;
import io.moderne.serialization.LstMetadata;
import io.moderne.serialization.TreeSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.MetricsHelper;

/**
 * LstStore over partitioned LST files. The constructor eagerly reads partitions into a cache of at
 * most maxCacheSize source files. Paths that do not fit are recorded in pendingLsts, and iterators
 * read them lazily.
 */
public final class V2LstStore implements LstStore {
    private static final DistributionSummary cacheSizeSummary = DistributionSummary
            .builder("moderne.lst.source.file.buffer.cache.size")
            .description("The number of source files buffered in " + V2LstStore.class.getSimpleName())
            .register(Metrics.globalRegistry);
    static final DistributionSummary lstLoadSummary = DistributionSummary
            .builder("moderne.lst.load")
            .baseUnit("bytes")
            .description("The size of the LST files loaded in " + V2LstStore.class.getSimpleName())
            .register(Metrics.globalRegistry);
    static final DistributionSummary lstFailedSummary = DistributionSummary
            .builder("moderne.lst.load.failed")
            .baseUnit("bytes")
            .description("The size of the LST files failed to load (due to being too big on disk) in " + V2LstStore.class.getSimpleName())
            .register(Metrics.globalRegistry);

    /**
     * A map of group identifiers and files to load
     */
    final Map<String, List<Path>> storedLsts;

    /**
     * A map of style source root paths and the style files under them.
     */
    final Map<String, List<Path>> storedStyles;
    final Predicate<Path> lstFilter;

    /**
     * A mutable buffer to limit the number of LSTs read. Guaranteed to have a maximum size.
     */
    final List<SourceFileGroup> cache;

    Path currentPath;

    final StreamReadConstraints readConstraints;
    final StreamWriteConstraints writeConstraints;
    final LstMetadata lstMetadata;
    Map<String, List<Path>> pendingLsts;
    /**
     * UUID seed handed to new iterators. It is advanced only after a partition is fully accepted
     * into the cache.
     */
    long nextUuid = Long.MIN_VALUE;

    /**
     *
     * @param storedLsts A map of LST groups and a list of files in that directory
     * @param storedStyles A map of Style root directories and the style LSTs discovered beneath that root
     * @param lstFilter Any LST not matching this filter will not be read
     * @param streamReadConstraints The constraints to be used when reading LSTs with Jackson
     * @param streamWriteConstraints The constraints to be used when writing LSTs with Jackson
     * @param lstMetadata The metadata to attach to LSTs when serializing.
     * @param maxCacheSize The maximum number of source files + corresponding LST partition indexes to cache
     */
    public V2LstStore(Map<String, List<Path>> storedLsts,
                      Map<String, List<Path>> storedStyles,
                      Predicate<Path> lstFilter,
                      StreamReadConstraints streamReadConstraints,
                      StreamWriteConstraints streamWriteConstraints,
                      LstMetadata lstMetadata,
                      int maxCacheSize) {
        this.lstFilter = lstFilter;
        // Translate all the style root paths to use Unix-like path separators.
        Map<String, List<Path>> sMap = new HashMap<>(storedStyles.size());
        for (Map.Entry<String, List<Path>> ent : storedStyles.entrySet()) {
            sMap.put(ent.getKey().replace('\\', '/'), ent.getValue());
        }
        this.storedStyles = sMap;
        // Sets initial capacity only. The size bound is enforced by the loading loop below.
        this.cache = new ArrayList<>(maxCacheSize);
        this.storedLsts = storedLsts;
        this.pendingLsts = new HashMap<>();
        this.readConstraints = streamReadConstraints;
        this.writeConstraints = streamWriteConstraints;
        this.lstMetadata = lstMetadata;

        TreeSerializer lstSerializer = TreeSerializer.builder()
                .streamReadConstraints(streamReadConstraints)
                .streamWriteConstraints(streamWriteConstraints)
                .lstMetadata(lstMetadata)
                .build();
        MetricsHelper.record("moderne.lss.lst.read", builder -> {
            Iterator<Map.Entry<String, List<Path>>> entryIterator = storedLsts.entrySet().iterator();

            while (entryIterator.hasNext()) {
                Map.Entry<String, List<Path>> nextEnt = entryIterator.next();
                List<Path> nextFiles = nextEnt.getValue();
                // The label lets an overflowing partition leave both the per-source loop and this
                // file loop.
                files:
                for (int fileIdx = 0; fileIdx < nextFiles.size(); fileIdx++) {
                    List<SourceFileGroup> list = new ArrayList<>();
                    currentPath = nextFiles.get(fileIdx);
                    if (lstFilter.test(currentPath)) {
                        try {
                            long size = Files.size(currentPath);
                            if (size > LstTooLargeException.MAX_LST_SIZE) {
                                lstFailedSummary.record(size);
                                // Size is checked before opening, so an oversized partition is
                                // never parsed. It is counted as failed, and the exception aborts
                                // construction.
                                throw new LstTooLargeException(lstMetadata, currentPath, size);
                            }
                            try (InputStream fis = Files.newInputStream(currentPath)) {
                                lstLoadSummary.record(size);
                                List<SourceFile> sourceFiles = lstSerializer.read(fis);
                                for (SourceFile sf : sourceFiles) {
                                    list.add(new SourceFileGroup(nextEnt.getKey(), fileIdx, sf));
                                    // Partitions are all or nothing. If maxCacheSize is 100, the
                                    // cache holds 95 and a partition has 10 files, the sixth file
                                    // trips this, none of the 10 are cached, and that partition
                                    // onward stays pending.
                                    if (cache.size() + list.size() > maxCacheSize) {
                                        // This partition doesn't fit into the cache, so it stays pending as a whole
                                        pendingLsts.put(nextEnt.getKey(), nextEnt.getValue().subList(fileIdx, nextFiles.size()));
                                        break files;
                                    }
                                }
                            }
                        } catch (IOException e) {
                            // I/O failures also abort construction, wrapped unchecked.
                            throw new RuntimeException(e);
                        }
                        // Skipped for a partition put back as pending, so the seed matches what
                        // was cached.
                        nextUuid = lstSerializer.getNextUUID();
                        cache.addAll(list);
                        // Exactly full. Later paths of this group go pending, or none if this was
                        // the last path.
                        if (cache.size() == maxCacheSize) {
                            if (fileIdx < nextFiles.size() - 1) {
                                // The cache is full, so store the remaining paths of this group
                                pendingLsts.put(nextEnt.getKey(), nextEnt.getValue().subList(fileIdx + 1, nextFiles.size()));
                            }
                            break;
                        }
                    }
                }
                while (entryIterator.hasNext()) {
                    // Put rest of the unread paths into the pending index
                    Map.Entry<String, List<Path>> remainingEnt = entryIterator.next();
                    pendingLsts.put(remainingEnt.getKey(), remainingEnt.getValue());
                }
            }
        });
        // Records how many source files were buffered at construction.
        cacheSizeSummary.record(cache.size());
    }

    @Override
    public LstIterator iterator(boolean applyStyles) {
        return newIterator(applyStyles);
    }

    @Override
    public @Nullable SourceFile findSourceFile(Path path) {
        V2LstIterator iterator = newIterator(false);
        while (iterator.hasNext()) {
            SourceFile next = iterator.nextSourceFile();
            if (next != null && next.getSourcePath().equals(path)) {
                return next;
            }
        }
        return null;
    }

    @Override
    public void reset() {
        // After this, the next iterator reads every stored partition from disk, with UUIDs
        // restarting at Long.MIN_VALUE.
        cache.clear();
        nextUuid = Long.MIN_VALUE;
        pendingLsts = this.storedLsts;
    }

    @Override @Nullable
    public Path getCurrentPath() {
        return currentPath;
    }

    private V2LstIterator newIterator(boolean applyStyles) {
        return new V2LstIterator(this, applyStyles);
    }
}
