/*
 * Iterates over every source file the cache covers: first the buffered entries, then the remaining
 * LST files, read from disk one file per page as nextEntry needs them. It tracks the key and path
 * index of the latest entry, so callers can skip the rest of that file or key. A skip takes effect
 * on the next nextFile call. With includeStyles, nextFile attaches a NamedStyles marker from the
 * stored styles files to source files of a matching tree type.
 */
package io.moderne.serialization.reader;

import io.moderne.serialization.TreeSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.compressors.CompressorException;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.groovy.tree.G;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.java.tree.J;
import org.dorlerio.kotlin.tree.K;
import org.dorlerio.style.NamedStyles;
import org.dorlerio.xml.tree.Xml;

public final class SourceFileIterator implements Iterator<SourceFile> {
    private final boolean includeStyles;
    private final TreeSerializer serializer;
    private final TreeSerializer styleSerializer;
    /**
     * Taken at construction, so a later reset does not change what this iterator reads from disk.
     */
    private final Iterator<Map.Entry<String, List<Path>>> remainingLsts;

    @Nullable
    private String currentKey;
    /**
     * Index of the current LST file in its key's full path list. For files read from disk it
     * counts up from a start set in nextEntry.
     */
    private int currentIndex;
    @Nullable
    private Iterator<Path> currentLstPaths;
    @Nullable
    private Iterator<SourceFile> currentPage;
    /**
     * Next position in the cache's buffer.
     */
    private int index;

    @Nullable
    private Integer skipSourceFileIndex;

    @Nullable
    private String skipPartitionKey;

    @Nullable
    private Map<Class<? extends Tree>, NamedStyles> stylesByType;

    private SourceFileCache cache;

    public SourceFileIterator(SourceFileCache cache, boolean includeStyles) {
        this.cache = cache;
        serializer = TreeSerializer.builder()
                .streamReadConstraints(cache.streamReadConstraints)
                .lstVersion(cache.lstFormatVersion)
                .uuidSeed(cache.uuidSeed)
                .build();

        styleSerializer = TreeSerializer.builder()
                .uuidSeed(0L)
                .build();

        remainingLsts = cache.remainingLsts.entrySet().iterator();
        this.index = 0;
        this.includeStyles = includeStyles;
    }

    @Override
    public boolean hasNext() {
        return index < cache.buffer.size() ||
                currentPage != null && currentPage.hasNext() ||
                currentLstPaths != null && currentLstPaths.hasNext() ||
                remainingLsts.hasNext();
    }

    public String getCurrentKey() {
        return currentKey;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * The next nextFile call drops consecutive entries whose index equals this one, which removes
     * the rest of the current LST file.
     */
    public void skipCurrentIndex() {
        this.skipSourceFileIndex = this.currentIndex;
    }

    /**
     * The next nextFile call drops the following entries of the current key.
     */
    public void skipCurrentKey() {
        this.skipPartitionKey = this.currentKey;
    }

    @Override
    @Nullable
    public SourceFile next() {
        // Returns null at the end instead of throwing NoSuchElementException.
        return nextFile();
    }

    @Nullable
    public SourceFile nextFile() {
        SourceFileEntry sourceFileEntry = nextEntry();
        while (sourceFileEntry != null && ((this.skipSourceFileIndex != null && sourceFileEntry.index() == this.skipSourceFileIndex) ||
                (this.skipPartitionKey != null && this.skipPartitionKey.equals(sourceFileEntry.key())))) {
            sourceFileEntry = nextEntry();
        }
        // Skip marks apply to one call only and are cleared whether or not anything was dropped.
        this.skipSourceFileIndex = null;
        this.skipPartitionKey = null;
        if (sourceFileEntry == null) {
            return null;
        }
        if (!includeStyles) {
            return sourceFileEntry.sourceFile();
        }
        String key = sourceFileEntry.key();
        SourceFile sourceFile = sourceFileEntry.sourceFile();

        if (!cache.storedStyles.isEmpty()) {
            // Built once, from the styles files stored under the key of the first entry that
            // reaches here, and reused for every later entry.
            if (this.stylesByType == null) {
                this.stylesByType = new HashMap<>();
                for (Path stylesFile : cache.storedStyles.getOrDefault(key, Collections.emptyList())) {
                    NamedStyles styles = styleSerializer.readStyles(stylesFile.toFile());
                    // The Java style serves both Java and Groovy compilation units, and styles
                    // under other names are read but unused.
                    switch (styles.getName()) {
                        case "org.dorlerio.java.Autodetect":
                            this.stylesByType.put(J.CompilationUnit.class, styles);
                            this.stylesByType.put(G.CompilationUnit.class, styles);
                            break;
                        case "org.dorlerio.kotlin.Autodetect":
                            this.stylesByType.put(K.CompilationUnit.class, styles);
                            break;
                        case "org.dorlerio.xml.Autodetect":
                            this.stylesByType.put(Xml.Document.class, styles);
                            break;
                    }
                }
            }

            // The first registered type that the file is an instance of, in key-set order,
            // supplies the marker.
            for (Class<? extends Tree> treeType : this.stylesByType.keySet()) {
                if (treeType.isAssignableFrom(sourceFile.getClass())) {
                    sourceFile = sourceFile.withMarkers(sourceFile.getMarkers().add(this.stylesByType.get(treeType)));
                    break;
                }
            }
        }

        return sourceFile;
    }

    @Nullable
    private SourceFileEntry nextEntry() {
        if (index < cache.buffer.size()) {
            SourceFileEntry entry = cache.buffer.get(index++);
            currentKey = entry.key();
            currentIndex = entry.index();
            return entry;
        }
        if (currentPage == null || !currentPage.hasNext()) {
            if (currentLstPaths == null || !currentLstPaths.hasNext()) {
                if (!remainingLsts.hasNext()) {
                    return null;
                }
                Map.Entry<String, List<Path>> next = remainingLsts.next();
                currentLstPaths = next.getValue().iterator();
                // The list may be the tail the cache left after buffering, so it starts one below the
                // first remaining file's position in the key's full list.
                currentIndex = cache.storedLsts.get(next.getKey()).size() - next.getValue().size() - 1;
                currentKey = next.getKey();
            }
            // Each call that finds the page exhausted reads exactly one LST file.
            try (InputStream is = Files.newInputStream(currentLstPaths.next())) {
                currentPage = serializer.read(is).iterator();
                currentIndex++;
            } catch (CompressorException | IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (currentPage.hasNext()) {
            return new SourceFileEntry(currentKey, currentIndex, currentPage.next());
        }
        return null;
    }
}
