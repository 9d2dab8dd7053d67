package io.moderne.serialization;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.dorlerio.java.tree.JavaType;

/**
 * A {@link LinkedHashMap} that drops its eldest entry once it holds more than {@code maxSize}
 * entries. With access order, the eldest is the least recently used.
 */
class BoundedLinkedHashMap extends LinkedHashMap<String, Set<? extends JavaType>> {
    private final int maxSize;

    BoundedLinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder, int maxSize) {
        super(initialCapacity, loadFactor, accessOrder);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, Set<? extends JavaType>> eldest) {
        return size() > maxSize;
    }
}
