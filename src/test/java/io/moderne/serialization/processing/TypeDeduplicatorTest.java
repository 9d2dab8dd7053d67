/*
 * Runs TypeDeduplicator through the same cases used for TypeVariantVisitor. A rejected
 * self-referencing candidate must leave no bindings behind. Variables differing in type, flags or
 * annotations must stay apart, and an annotation with another value must keep its own values.
 */
package io.moderne.serialization.processing;

import io.moderne.serialization.JavaTypeVariants;
import org.dorlerio.java.tree.JavaType;
import org.junit.jupiter.api.Test;

import java.util.List;

import static io.moderne.serialization.processing.PreprocessorTest.cls;
import static org.junit.jupiter.api.Assertions.*;

class TypeDeduplicatorTest {

    /**
     * A class whose one method is declared by and returns the class itself, with a field if asked.
     */
    static JavaType.Class selfReferencing(boolean withField) {
        // Every instance has the name com.example.C, so only the optional field sets two of them
        // apart.
        JavaType.Class c = cls("com.example.C");
        // The method is declared by c, returns c, and has no parameters.
        JavaType.Method m = new JavaType.Method(null, 1, c, "copy", c, null, null, null, null, null);
        c.unsafeSet(null, null, null, null, null,
                withField ? new JavaType.Variable[]{new JavaType.Variable(null, 1, "f", c, c, null)} : null, new JavaType.Method[]{m});
        return c;
    }

    @Test
    void rejectedVariantLeavesNoTypesBoundToIt() {
        TypeDeduplicator deduplicator = new TypeDeduplicator(new JavaTypeVariants());
        // The class with a field is registered first. The fieldless one must resolve to a
        // different class whose method still points back to itself.
        JavaType.Class variant = (JavaType.Class) deduplicator.visit(selfReferencing(true), 0);
        JavaType.Class other = (JavaType.Class) deduplicator.visit(selfReferencing(false), 0);

        assertNotSame(variant, other);
        assertSame(other, other.getMethods().get(0).getDeclaringType());
    }

    @Test
    void variablesDifferingInTypeFlagsOrAnnotationsStayApart() {
        TypeDeduplicator deduplicator = new TypeDeduplicator(new JavaTypeVariants());
        JavaType.Class owner = cls("com.example.A");
        JavaType.Class foo = cls("com.example.Foo");
        deduplicator.visit(new JavaType.Variable(null, 1, "x", owner, foo, null), 0);

        JavaType.Class fooInterface = new JavaType.Class(null, 1, "com.example.Foo", JavaType.Class.Kind.Interface, null, null, null, null, null, null, null);
        // Each candidate differs from the registered variable in one part, and each must come back
        // as itself.
        for (JavaType.Variable other : List.of(new JavaType.Variable(null, 1, "x", owner, fooInterface, null),
                new JavaType.Variable(null, 2, "x", owner, foo, null),
                new JavaType.Variable(null, 1, "x", owner, foo, List.of(cls("com.example.Ann"))))) {
            assertSame(other, deduplicator.visit(other, 0));
        }
    }

    @Test
    void annotationsWithOtherValuesStayApart() {
        TypeDeduplicator deduplicator = new TypeDeduplicator(new JavaTypeVariants());
        deduplicator.visit(new JavaType.Annotation(cls("com.example.Tag"), List.of(new JavaType.Annotation.SingleElementValue(null, "x", null))), 0);
        JavaType.Annotation other = new JavaType.Annotation(cls("com.example.Tag"), List.of(new JavaType.Annotation.SingleElementValue(null, "y", null)));

        // The visited annotation keeps the value y rather than taking the x of the one registered
        // first.
        assertEquals(List.of(new JavaType.Annotation.SingleElementValue(null, "y", null)), ((JavaType.Annotation) deduplicator.visit(other, 0)).getValues());
    }
}
