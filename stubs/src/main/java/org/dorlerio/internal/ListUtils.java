// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.internal;

import org.jspecify.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public final class ListUtils {
    private ListUtils() {
    }

    /**
     * Maps each element; the same list comes back when no element changed identity, and elements
     * mapped to null are dropped.
     */
    public static <T> @Nullable List<T> map(@Nullable List<T> ls, UnaryOperator<T> map) {
        if (ls == null || ls.isEmpty()) {
            return ls;
        }
        List<T> mapped = null;
        for (int i = 0; i < ls.size(); i++) {
            T t = ls.get(i);
            T m = map.apply(t);
            if (m != t && mapped == null) {
                mapped = new ArrayList<>(ls.subList(0, i));
            }
            if (mapped != null && m != null) {
                mapped.add(m);
            }
        }
        return mapped == null ? ls : mapped;
    }
}
