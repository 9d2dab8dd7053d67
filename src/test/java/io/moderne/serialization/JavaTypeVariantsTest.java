/*
 * Checks JavaTypeVariants, which hands out one mutable set of variants per type key. Classes with
 * the same fully qualified name share a group whether shallow or full. Asking with a full class
 * returns that group emptied of its shallow variants. Annotations are keyed apart from classes.
 * The bounded form keeps only a fixed number of groups and evicts the least recently used.
 */
package io.moderne.serialization;

import org.dorlerio.java.tree.JavaType;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class JavaTypeVariantsTest {
    /**
     * Only the fully qualified name and kind are filled in; every other constructor argument is
     * null or zero.
     */
    private static JavaType.Class full(String fqn) {
        return new JavaType.Class(null, 0, fqn, JavaType.Class.Kind.Class, null, null, null, null, null, null, null);
    }

    private static JavaType.ShallowClass shallow(String fqn) {
        return new JavaType.ShallowClass(null, 0, fqn, JavaType.Class.Kind.Class, null, null, null, null, null, null, null);
    }

    @Test
    void equalKeysShareOneGroupAndAFullClassDropsShallowVariants() {
        JavaTypeVariants variants = new JavaTypeVariants();
        JavaType.ShallowClass shallow = shallow("a.B");
        JavaType.Class full = full("a.B");
        // The cast picks the Class overload of variantsOf; the returned set is owned by the
        // variants object and is filled by the caller.
        Set<JavaType.Class> group = variants.variantsOf((JavaType.Class) shallow);
        group.add(shallow);
        assertSame(group, variants.variantsOf(shallow("a.B")));
        assertEquals(Set.of(shallow), group);

        // A full class with the same name gets the same group back, and the shallow entry added
        // above is gone from it.
        assertSame(group, variants.variantsOf(full));
        assertTrue(group.isEmpty());

        // annotations are keyed by signature: equal annotations share a group apart from the class
        Set<JavaType.Annotation> annotations = variants.variantsOf(new JavaType.Annotation(full, null));
        assertSame(annotations, variants.variantsOf(new JavaType.Annotation(full("a.B"), null)));
        assertNotSame(group, annotations);
    }

    @Test
    void boundedFormDropsTheLeastRecentlyUsedGroup() {
        // A trace with capacity 2: groups a and b are created, a is touched so b becomes least
        // recently used, and creating c evicts b. Asking for b then builds a new set while a keeps
        // its old one.
        JavaTypeVariants variants = JavaTypeVariants.bounded(2);
        Set<JavaType.Class> a = variants.variantsOf(full("a"));
        Set<JavaType.Class> b = variants.variantsOf(full("b"));
        variants.variantsOf(full("a"));
        variants.variantsOf(full("c"));
        assertSame(a, variants.variantsOf(full("a")));
        assertNotSame(b, variants.variantsOf(full("b")));
    }
}
