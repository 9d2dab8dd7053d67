/*
 * Chains the iterators of a composite's V3 stores into one sequence, draining each store's
 * iterator before opening the next one's. The group, partition index and buffered state all come
 * from whichever store iterator is current.
 */
package io.moderne.serialization.jackson;

import java.util.NoSuchElementException;

import org.jspecify.annotations.Nullable;

final class CompositeLstIterator implements LstIterator {

    private final boolean applyStyles;

    private CompositeLstStore composite;

    private int storeIndex;
    private LstIterator current;

    CompositeLstIterator(CompositeLstStore composite, boolean applyStyles) {
        this.composite = composite;
        this.applyStyles = applyStyles;
        // The first store's iterator is opened eagerly, so the composite needs at least one store.
        this.current = composite.stores.get(0).iterator(applyStyles);
    }

    @Override
    public String getGroup() {
        return current.getGroup();
    }

    @Override
    public int getLstIndex() {
        return current.getLstIndex();
    }

    @Override
    public boolean hasBuffered() {
        return current.hasBuffered();
    }

    @Override
    public boolean hasNext() {
        // When the current iterator is empty, later stores' iterators are opened in turn until one
        // has an element or the list ends; empty stores are skipped and storeIndex stays on the
        // last store tried.
        if (current.hasNext()) {
            return true;
        }
        // advance to next store
        while (storeIndex + 1 < composite.stores.size()) {
            storeIndex++;
            current = composite.stores.get(storeIndex).iterator(applyStyles);
            if (current.hasNext()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public @Nullable Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return current.next();
    }
}
