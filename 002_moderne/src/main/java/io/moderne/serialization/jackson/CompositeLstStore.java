/*
 * Presents a list of V3 stores as one store: iteration goes through them in list order, lookup
 * returns the first store's match, and reset resets each one.
 */
package io.moderne.serialization.jackson;

import java.nio.file.Path;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;

public final class CompositeLstStore implements LstStore {

    final List<V3LstStore> stores;

    public CompositeLstStore(List<V3LstStore> stores) {
        this.stores = stores;
    }

    @Override
    public LstIterator iterator(boolean applyStyles) {
        return new CompositeLstIterator(this, applyStyles);
    }

    @Override
    public @Nullable SourceFile findSourceFile(Path path) {
        // The first non-null match wins, so a path found in several stores resolves to the
        // earliest store in the list.
        for (V3LstStore store : stores) {
            SourceFile sf = store.findSourceFile(path);
            if (sf != null) {
                return sf;
            }
        }
        return null;
    }

    @Override
    public void reset() {
        for (V3LstStore store : stores) {
            store.reset();
        }
    }

    /**
     * Returns null, as the V3 stores it wraps also do.
     */
    @Override @Nullable
    public Path getCurrentPath() {
        return null;
    }
}
