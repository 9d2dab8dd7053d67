package io.moderne.serialization;

import org.dorlerio.java.tree.JavaType;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class JavaTypeVariantsTest {

    @Test
    void equalKeysShareOneGroupAndAFullClassDropsShallowVariants() {
        JavaTypeVariants variants = new JavaTypeVariants();
        JavaType.ShallowClass shallow = new JavaType.ShallowClass("a.B");
        JavaType.Class full = new JavaType.Class("a.B");
        Set<JavaType.Class> group = variants.variantsOf((JavaType.Class) shallow);
        group.add(shallow);
        assertSame(group, variants.variantsOf(new JavaType.ShallowClass("a.B")));
        assertEquals(Set.of(shallow), group);

        assertSame(group, variants.variantsOf(full));
        assertTrue(group.isEmpty());

        // annotations are keyed by signature: equal annotations share a group apart from the class
        Set<JavaType.Annotation> annotations = variants.variantsOf(new JavaType.Annotation(full));
        assertSame(annotations, variants.variantsOf(new JavaType.Annotation(new JavaType.Class("a.B"))));
        assertNotSame(group, annotations);
    }

    @Test
    void boundedFormDropsTheLeastRecentlyUsedGroup() {
        JavaTypeVariants variants = JavaTypeVariants.bounded(2);
        Set<JavaType.Class> a = variants.variantsOf(new JavaType.Class("a"));
        Set<JavaType.Class> b = variants.variantsOf(new JavaType.Class("b"));
        variants.variantsOf(new JavaType.Class("a"));
        variants.variantsOf(new JavaType.Class("c"));
        assertSame(a, variants.variantsOf(new JavaType.Class("a")));
        assertNotSame(b, variants.variantsOf(new JavaType.Class("b")));
    }
}
