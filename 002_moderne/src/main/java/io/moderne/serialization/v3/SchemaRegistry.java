package io.moderne.serialization.v3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Maps numeric schema tags to schema entries.
 * Registered types keep their tags;
 * unregistered types get negative tags on the fly.
 */
public final class SchemaRegistry {
    /**
     * Registration order is kept here, but schemas() sorts by tag, and map equality ignores order.
     */
    private final Map<Integer, SchemaEntry> byTag = new LinkedHashMap<>();
    private final Map<String, SchemaEntry> byName = new HashMap<>();

    /**
     * Generated tags count down from -1: -1, -2, -3, and so on.
     */
    private int nextTag = -1;

    /**
     * Creates a registry pre-populated from existing entries.
     */
    public static SchemaRegistry fromSchemas(List<SchemaEntry> entries) {
        SchemaRegistry registry = new SchemaRegistry();
        registry.registerAll(entries);
        return registry;
    }

    /**
     * Register a schema entry.
     *
     * @throws IllegalStateException if the tag is already mapped to a different name,
     *                               or the name is already mapped to a different tag.
     *                               Re-registering an identical entry is silent.
     */
    public void register(SchemaEntry entry) {
        int tag = entry.tag();
        String name = entry.name();
        SchemaEntry existing = byTag.get(tag);
        // Re-registering a tag with the same name keeps the first stored entry, even if its other
        // fields differ.
        if (existing != null) {
            if (!existing.name().equals(name)) {
                throw new IllegalStateException(
                        "Tag " + tag + " already mapped to \"" + existing.name() + "\"; " +
                        "cannot remap to \"" + name + "\"");
            }
            return;
        }
        SchemaEntry existingByName = byName.get(name);
        if (existingByName != null && existingByName.tag() != tag) {
            throw new IllegalStateException(
                    "Name \"" + name + "\" already mapped to tag " + existingByName.tag() + "; " +
                    "cannot remap to tag " + tag);
        }
        byTag.put(tag, entry);
        byName.put(name, entry);
        // Keep nextTag ahead of any already registered
        if (tag < 0 && tag <= nextTag) {
            nextTag = tag - 1;
        }
    }

    /**
     * Register each of the given schema entries
     */
    public void registerAll(List<SchemaEntry> entries) {
        for (SchemaEntry entry : entries) {
            register(entry);
        }
    }

    /**
     * Look up a schema entry by tag.
     */
    public @Nullable SchemaEntry getSchema(int tag) {
        return byTag.get(tag);
    }

    /**
     * Get or create a schema entry for the given class.
     * If the class has no schema yet, one is generated and registered.
     */
    public SchemaEntry schemaFor(Class<?> cls) {
        String className = cls.getName();
        SchemaEntry existing = byName.get(className);
        if (existing != null) {
            return existing;
        }

        int tag = nextTag--;
        SchemaEntry entry = SchemaEntry.forClass(tag, cls);
        // nextTag has already been decremented, so a failed attempt still uses up a tag.
        if (entry == null) {
            throw new IllegalStateException("Cannot create schema for " + className +
                    ": no suitable constructor found");
        }
        register(entry);
        return entry;
    }

    public boolean isEmpty() {
        return byTag.isEmpty();
    }

    public List<SchemaEntry> schemas() {
        List<SchemaEntry> list = new ArrayList<>(byTag.values());
        // Ascending order, so generated negative tags come first. The result is an unmodifiable
        // snapshot.
        list.sort(Comparator.comparingInt(SchemaEntry::tag));
        return Collections.unmodifiableList(list);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SchemaRegistry)) return false;
        return byTag.equals(((SchemaRegistry) o).byTag);
    }

    @Override
    public int hashCode() {
        return byTag.hashCode();
    }
}
