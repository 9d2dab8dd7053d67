/*
 * Groups JavaType instances under a shared string key so callers get one set of variants per key.
 * Annotations are keyed by their signature and other types by toString, and each set compares by
 * identity, so equal but distinct instances stay apart.
 */
package io.moderne.serialization;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.dorlerio.java.internal.DefaultJavaTypeSignatureBuilder;
import org.dorlerio.java.tree.JavaType;

public class JavaTypeVariants {
    private final Map<String, Set<? extends JavaType>> variants;

    public JavaTypeVariants() {
        this(new ConcurrentHashMap<>());
    }

    public static JavaTypeVariants bounded(int maxSize) {
        // The map is built with access order enabled and a maxSize cap.
        BoundedLinkedHashMap map = new BoundedLinkedHashMap(16, 0.75f, true, maxSize);
        return new JavaTypeVariants(map);
    }

    public JavaTypeVariants(Map<String, Set<? extends JavaType>> variants) {
        this.variants = variants;
    }

    public <T extends JavaType> Set<T> variantsOf(T t) {
        String variantKey = t instanceof JavaType.Annotation ? new DefaultJavaTypeSignatureBuilder().signature(t) : t.toString();
        Set<T> cached = (Set<T>) variants.computeIfAbsent(variantKey, it -> Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>())));

        // When a full class is looked up and the set already has entries, shallow class entries
        // are dropped; t itself is not added here.
        if (t instanceof JavaType.Class && !(t instanceof JavaType.ShallowClass) && !cached.isEmpty()) {
            cached.removeIf(variant -> variant instanceof JavaType.ShallowClass);
        }

        return cached;
    }
}
