/*
 * Streams source files from a V2 store: first the files the store buffered at construction, then
 * the pending partitions group by group, each read from disk only when the previous one is
 * drained. The store shares its cache, pending map, filter and current path with this iterator.
 * Once the buffered copy is drained, the iterator resets the store so its cache is freed. With
 * styles enabled, each file gets the named styles that match it, gathered from the group's
 * directory up to the root and cached per group.
 */
package io.moderne.serialization.jackson;

import io.moderne.serialization.TreeSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.MetricsHelper;
import org.dorlerio.style.NamedStyles;

public final class V2LstIterator implements LstIterator {

    private final boolean applyStyles;
    private final TreeSerializer lstSerializer;

    private final TreeSerializer styleSerializer;

    /**
     * An iterator to go through the pending groups and their LST paths
     */
    private final Iterator<Map.Entry<String, List<Path>>> entries;

    /**
     * The group and partition index of the file returned last; an index is the partition's
     * position in the group's full stored path list.
     */
    private @Nullable String currentGroup;

    private int currentLstIndex;

    private @Nullable Iterator<Path> pathIterator;
    private @Nullable Iterator<SourceFile> fileIterator;
    /**
     * Position of the next file to serve from the copied cache.
     */
    private int cacheIndex;

    /**
     * Styles cached per group. This is not a thread-safe cache!
     */
    private @Nullable Map<String, Map<String, NamedStyles>> stylesByGroup;

    private V2LstStore store;

    /**
     * The store's cache as it stood at construction, so another iterator finishing it and resetting
     * the store does not cut this one short.
     */
    private final List<SourceFileGroup> cache;

    public V2LstIterator(V2LstStore store, boolean applyStyles) {
        this.store = store;
        cache = List.copyOf(store.cache);

        // Seeded with the store's next UUID, so files read here continue the sequence where the
        // store's constructor left off.
        lstSerializer = TreeSerializer.builder()
                .streamReadConstraints(store.readConstraints)
                .streamWriteConstraints(store.writeConstraints)
                .lstMetadata(store.lstMetadata)
                .uuidSeed(store.nextUuid)
                .build();
        styleSerializer = TreeSerializer.builder()
                .uuidSeed(0)
                .build();
        // The pending groups are captured now; a later store reset swaps in a different map but
        // leaves this iterator on the old one.
        entries = store.pendingLsts.entrySet().iterator();
        this.applyStyles = applyStyles;
    }

    @Override
    public boolean hasNext() {
        // This can be true while the remaining paths are all filtered out or hold no files, in
        // which case next returns null.
        return hasBuffered() ||
                (pathIterator != null && pathIterator.hasNext()) ||
                entries.hasNext();
    }

    @Override
    public boolean hasBuffered() {
        return cacheIndex < cache.size() ||
                (fileIterator != null && fileIterator.hasNext());
    }

    @Nullable
    public SourceFile nextSourceFile() {
        SourceFileGroup sf = loadNextFile();
        if (sf == null) {
            return null;
        }
        if (applyStyles) {

            String group = sf.getGroup();
            SourceFile sourceFile = sf.getSourceFile();
            if (!store.storedStyles.isEmpty()) {
                if (stylesByGroup == null) {
                    stylesByGroup = new HashMap<>();
                }
                // Computed once per group. For group "a\b" the lookups are "a/b", then "a", then
                // "" (the root), and the loop stops after the root.
                Map<String, NamedStyles> groupStyles = stylesByGroup.computeIfAbsent(group, it -> {
                    List<NamedStyles> styleProjects = new ArrayList<>();
                    // Collect the styles from the group's directory up to the root, using Unix path separators.
                    String nextLookup = it.replace('\\', '/');
                    while (true) {
                        for (Path stylePath : store.storedStyles.getOrDefault(nextLookup, Collections.emptyList())) {
                            styleProjects.add(styleSerializer.readStyles(stylePath));
                        }
                        if (nextLookup.isEmpty()) {
                            break;
                        }
                        int pathDepthIdx = nextLookup.lastIndexOf('/');
                        if (pathDepthIdx < 0) {
                            // top-level
                            nextLookup = "";
                        } else {
                            nextLookup = nextLookup.substring(0, pathDepthIdx);
                        }
                    }
                    // Styles are sorted by precedence before insertion, so when two share a name
                    // the one sorted later replaces the value but keeps the first one's position
                    // in the map.
                    styleProjects.sort(Comparator.comparingInt(StyleMatcher::precedence));
                    Map<String, NamedStyles> styles = new LinkedHashMap<>();
                    for (NamedStyles sprj : styleProjects) {
                        styles.put(sprj.getName(), sprj);
                    }
                    return styles;
                });
                Path sourcePath = sf.getSourceFile().getSourcePath();
                Class<? extends SourceFile> sourceType = sf.getSourceFile().getClass();
                // Every matching style is added as a marker, in map order.
                for (Map.Entry<String, NamedStyles> namedStyles : groupStyles.entrySet()) {
                    if (StyleMatcher.matches(namedStyles.getValue(), sourceType, sourcePath)) {
                        sourceFile = sourceFile.withMarkers(sourceFile.getMarkers().add(namedStyles.getValue()));
                    }
                }
            }
            return sourceFile;
        }
        return sf.getSourceFile();
    }

    /**
     * Order is the cache by cacheIndex, then the partition being drained, then the next path, then
     * the next pending group. Returns null when exhausted.
     */
    private @Nullable SourceFileGroup loadNextFile() {
        while (true) {
            if (cacheIndex < cache.size()) {
                SourceFileGroup file = cache.get(cacheIndex++);
                currentGroup = file.getGroup();
                currentLstIndex = file.getLstIndex();
                return file;
            } else if (!store.cache.isEmpty()) {
                // Once this iterator's copy is drained, the store's cache is cleared and its
                // pending map is reset to all stored groups, so later iterators read everything
                // from disk.
                store.reset();
            }
            if (fileIterator == null || !fileIterator.hasNext()) {
                if (pathIterator == null || !pathIterator.hasNext()) {
                    if (entries.hasNext()) {
                        Map.Entry<String, List<Path>> nextEnt = entries.next();
                        pathIterator = nextEnt.getValue().iterator();
                        // This is the start index of the pending sublist minus one, since the
                        // index is incremented as each path is taken. A group of 5 paths with 3
                        // pending gives 5 - 3 - 1 = 1, and the first pending path becomes
                        // partition 2.
                        currentLstIndex = store.storedLsts.get(nextEnt.getKey()).size() - nextEnt.getValue().size() - 1;
                        currentGroup = nextEnt.getKey();
                    } else {
                        return null;
                    }
                }
                // Recorded on the store so that getCurrentPath and the size error report the
                // partition being read.
                store.currentPath = pathIterator.next();
                // Filtered-out paths are skipped without reading but still take up their partition
                // index, and the loop moves on.
                if (store.lstFilter.test(store.currentPath)) {
                    MetricsHelper.record("moderne.lss.lst.read", builder -> {
                        try (InputStream in = Files.newInputStream(store.currentPath)) {
                            long size = Files.size(store.currentPath);
                            // Files above MAX_LST_SIZE are rejected before parsing and counted in
                            // the failure summary.
                            if (size > LstTooLargeException.MAX_LST_SIZE) {
                                V2LstStore.lstFailedSummary.record(size);
                                throw new LstTooLargeException(store.lstMetadata, store.currentPath, size);
                            }
                            List<SourceFile> fileEntries = lstSerializer.read(in);
                            V2LstStore.lstLoadSummary.record(size);
                            fileIterator = fileEntries.iterator();
                            currentLstIndex++;
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }

                    });
                    break;
                }
                currentLstIndex++;
            } else {
                break;
            }
        }
        // A partition that parsed to no files clears the iterator and yields null.
        if (fileIterator.hasNext()) {
            SourceFile next = fileIterator.next();
            // Dropping the iterator after its last file keeps hasBuffered false between
            // partitions.
            if (!fileIterator.hasNext()) {
                fileIterator = null;
            }
            return new SourceFileGroup(currentGroup, currentLstIndex, next);
        } else {
            fileIterator = null;
        }
        return null;
    }

    @Override
    public @Nullable String getGroup() {
        return currentGroup;
    }

    @Override
    public int getLstIndex() {
        return currentLstIndex;
    }

    @Override
    public @Nullable Object next() {
        return nextSourceFile();
    }
}
