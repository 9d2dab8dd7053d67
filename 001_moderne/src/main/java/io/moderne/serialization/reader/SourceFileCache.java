/*
 * Buffers as many source files as fit from the stored LST files and records which paths are still
 * unread. The constructor buffers only from the first key's path list, one whole LST file at a
 * time, and puts every unread path in remainingLsts. SourceFileIterator serves the buffer first
 * and then reads remainingLsts from disk. reset empties the buffer and makes every stored path
 * count as remaining for iterators created afterwards.
 */
package io.moderne.serialization.reader;

import com.fasterxml.jackson.core.StreamReadConstraints;

import io.micrometer.core.instrument.DistributionSummary;
import io.micrometer.core.instrument.Metrics;
import io.moderne.serialization.LstFormatVersion;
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

import org.apache.commons.compress.compressors.CompressorException;
import org.dorlerio.SourceFile;

public final class SourceFileCache {
    private static final DistributionSummary cacheSizeSummary = DistributionSummary.builder("moderne.lst.source.file.buffer.cache.size")
            .description("The number of source files buffered in SourceFileBuffer")
            .register(Metrics.globalRegistry);
    final Map<String, List<Path>> storedLsts;
    final StreamReadConstraints streamReadConstraints;
    final LstFormatVersion lstFormatVersion;
    /**
     * Holds, per key, the tail of its path list that was not buffered. reset replaces it with
     * storedLsts.
     */
    Map<String, List<Path>> remainingLsts;
    final Map<String, List<Path>> storedStyles;
    final List<SourceFileEntry> buffer;
    /**
     * Used as the uuidSeed of each iterator's serializer.
     */
    final long uuidSeed;

    public SourceFileCache(Map<String, List<Path>> storedLsts, Map<String, List<Path>> storedStyles, StreamReadConstraints streamReadConstraints,
                           LstFormatVersion lstFormatVersion, int maxBufferSize) {
        this.storedStyles = storedStyles;
        this.buffer = new ArrayList<>(maxBufferSize);
        this.storedLsts = storedLsts;
        this.remainingLsts = new HashMap<>();
        this.streamReadConstraints = streamReadConstraints;
        this.lstFormatVersion = lstFormatVersion;

        TreeSerializer serializer = TreeSerializer.builder()
                .streamReadConstraints(streamReadConstraints)
                .lstVersion(lstFormatVersion)
                .build();

        Iterator<Map.Entry<String, List<Path>>> entryIterator = storedLsts.entrySet().iterator();
        // storedLsts needs at least one entry, because next() on an empty map throws
        // NoSuchElementException.
        Map.Entry<String, List<Path>> entry = entryIterator.next();
        List<Path> paths = entry.getValue();
        fill:
        for (int i = 0; i < paths.size(); i++) {
            Path path = paths.get(i);
            List<SourceFileEntry> fileEntries = new ArrayList<>();
            try (InputStream is = Files.newInputStream(path)) {
                List<SourceFile> sourceFiles = serializer.read(is);
                for (SourceFile sourceFile : sourceFiles) {
                    fileEntries.add(new SourceFileEntry(entry.getKey(), i, sourceFile));
                    // A file's entries are collected apart and added together, so each LST file is
                    // buffered whole or not at all. Example: with maxBufferSize 10, 8 buffered and
                    // a file of 3, the third entry makes 11 > 10, and that file and the ones after
                    // it stay for the iterator.
                    if (this.buffer.size() + fileEntries.size() > maxBufferSize) {
                        // the file that no longer fits is left out of the buffer and read again later
                        remainingLsts.put(entry.getKey(), entry.getValue().subList(i, paths.size()));
                        break fill;
                    }
                }
            } catch (IOException | CompressorException e) {
                throw new RuntimeException(e);
            }
            this.buffer.addAll(fileEntries);
            if (this.buffer.size() == maxBufferSize) {
                // The buffer is exactly full, and any later paths of this key remain.
                if (i < paths.size() - 1) {
                    remainingLsts.put(entry.getKey(), entry.getValue().subList(i + 1, paths.size()));
                }
                break;
            }
        }
        // Keys after the first are never buffered, and a first key whose paths all fit gets no
        // remaining entry.
        while (entryIterator.hasNext()) {
            Map.Entry<String, List<Path>> next = entryIterator.next();
            remainingLsts.put(next.getKey(), next.getValue());
        }

        cacheSizeSummary.record(buffer.size());
        uuidSeed = serializer.getNextUUID();
    }

    public void reset() {
        buffer.clear();
        this.remainingLsts = this.storedLsts;
    }

    public SourceFileIterator iterator(boolean includeStyles) {
        return new SourceFileIterator(this, includeStyles);
    }
}
