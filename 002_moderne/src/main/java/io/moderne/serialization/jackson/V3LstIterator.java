/*
 * Iterates a V3 store's source files, serving the store's cached head first and then opening a
 * single full store iteration, skipped past the cached count, for the rest. The group is always
 * empty and the partition index is always 0. With styles enabled, the styles stored under the root
 * key are read once per iterator, ordered by precedence and keyed by name, and each matching one
 * is added to a file as a marker.
 */
package io.moderne.serialization.jackson;

import io.moderne.serialization.TreeSerializer;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.style.NamedStyles;

public final class V3LstIterator implements LstIterator {

    private final boolean applyStyles;

    private V3LstStore store;

    private int index;
    private @Nullable Iterator<SourceFile> storeIterator;
    /**
     * Set once the full store iteration has been opened, so it is opened at most once.
     */
    private boolean storeIterated;

    private @Nullable TreeSerializer styleSerializer;
    private @Nullable Map<String, NamedStyles> styles;

    V3LstIterator(V3LstStore store, boolean applyStyles) {
        this.store = store;
        this.applyStyles = applyStyles;
    }

    @Override
    public String getGroup() {
        return "";
    }

    @Override
    public int getLstIndex() {
        return 0;
    }

    @Override
    public boolean hasBuffered() {
        // No separate buffer is tracked, so buffered means the same as having a next file.
        return hasNext();
    }

    @Override
    public boolean hasNext() {
        if (index < store.cache.size()) {
            return true;
        }
        // Before the full iteration is opened it cannot be checked, so true is reported and next
        // may then return null.
        if (store.hasMoreFiles) {
            return storeIterated
                    ? storeIterator != null && storeIterator.hasNext()
                    : true;
        }
        return false;
    }

    @Override
    public @Nullable Object next() {
        SourceFile sf;
        // Serve from cache first (first N docs were loaded in the constructor)
        if (index < store.cache.size()) {
            sf = store.cache.get(index++).sourceFile;
        } else {
            // Lazily open an iterator over the full store (including cached docs)
            if (!storeIterated) {
                storeIterated = true;
                // Skips cachedCount files, the number loaded into the cache at construction; after
                // a store reset that count is 0 and the cache is empty, so nothing is skipped.
                Iterator<SourceFile> full = store.store.iterate().iterator();
                // Skip past the docs already in the cache
                for (int i = 0; i < store.cachedCount && full.hasNext(); i++) {
                    full.next();
                }
                storeIterator = full;
            }
            sf = (storeIterator != null && storeIterator.hasNext()) ? storeIterator.next() : null;
        }
        if (sf == null) {
            return null;
        }
        if (applyStyles) {
            if (!store.storedStyles.isEmpty()) {
                // Loaded lazily on the first file and reused for all later files of this iterator.
                if (styles == null) {
                    if (styleSerializer == null) {
                        styleSerializer = TreeSerializer.builder().uuidSeed(0).build();
                    }
                    List<NamedStyles> styleProjects = new ArrayList<>();
                    // Styles are looked up under the root prefix (empty string) only
                    for (Path stylePath : store.storedStyles.getOrDefault("", Collections.emptyList())) {
                        styleProjects.add(styleSerializer.readStyles(stylePath));
                    }
                    // On a name clash, the style sorted later replaces the value while the earlier
                    // position is kept.
                    styleProjects.sort(Comparator.comparingInt(StyleMatcher::precedence));
                    styles = new LinkedHashMap<>();
                    for (NamedStyles sprj : styleProjects) {
                        styles.put(sprj.getName(), sprj);
                    }
                }
                Path sourcePath = sf.getSourcePath();
                Class<? extends SourceFile> sourceType = sf.getClass();
                for (Map.Entry<String, NamedStyles> namedStyles : styles.entrySet()) {
                    if (StyleMatcher.matches(namedStyles.getValue(), sourceType, sourcePath)) {
                        sf = sf.withMarkers(sf.getMarkers().add(namedStyles.getValue()));
                    }
                }
            }
            return sf;
        }
        return sf;
    }
}
