/*
 * Opens a V3 store directory and eagerly reads up to maxCacheSize source files into a shared
 * cache, recording how many were cached and whether more remain. V3LstIterator serves that cache
 * and then re-iterates the store past it. Reset empties the cache and reopens the store, so
 * iterators then read everything from the store.
 */
package io.moderne.serialization.jackson;

import io.moderne.serialization.v3.V3Store;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;

public final class V3LstStore implements LstStore {

    private final Path storeDir;
    final Map<String, List<Path>> storedStyles;
    final List<CachedSourceFile> cache;
    V3Store store;
    int cachedCount;
    boolean hasMoreFiles;

    public V3LstStore(Path storeDir, Map<String, List<Path>> storedStyles, int maxCacheSize) {
        this.storeDir = storeDir;
        this.storedStyles = storedStyles;
        // The initial capacity is capped at 256; the list still grows up to maxCacheSize.
        this.cache = new ArrayList<>(Math.min(maxCacheSize, 256));

        try {
            this.store = V3Store.open(storeDir);
            Iterator<SourceFile> it = store.iterate().iterator();
            int loaded = 0;
            while (it.hasNext() && loaded < maxCacheSize) {
                cache.add(new CachedSourceFile(it.next()));
                loaded++;
            }
            this.hasMoreFiles = it.hasNext();
            this.cachedCount = cache.size();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public LstIterator iterator(boolean applyStyles) {
        return new V3LstIterator(this, applyStyles);
    }

    @Override
    public @Nullable SourceFile findSourceFile(Path path) {
        // Looks up directly by the path's string form instead of iterating.
        return store.readOne(path.toString());
    }

    @Override
    public void reset() {
        cache.clear();
        cachedCount = 0;
        // With the cache empty, more files must be assumed, so iterators open a full iteration.
        hasMoreFiles = true;
        try {
            store.close();
            store = V3Store.open(storeDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override @Nullable
    public Path getCurrentPath() {
        return null;
    }
}
