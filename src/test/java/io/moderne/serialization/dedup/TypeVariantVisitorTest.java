/*
 * Runs TypeVariantVisitor against a fresh JavaTypeVariants using the builders from
 * TypeVariantDeduplicatorTest. It checks that a rejected self-referencing candidate leaves the
 * other class's bindings in place, and that variables, annotations and intersections differing in
 * a single part are not merged.
 */
package io.moderne.serialization.dedup;

import io.moderne.serialization.JavaTypeVariants;
import org.dorlerio.java.tree.JavaType;
import org.junit.jupiter.api.Test;

import java.util.List;

import static io.moderne.serialization.dedup.TypeVariantDeduplicatorTest.*;
import static org.junit.jupiter.api.Assertions.*;

class TypeVariantVisitorTest {

    @Test
    void rejectedVariantLeavesNoTypesBoundToIt() {
        TypeVariantVisitor visitor = new TypeVariantVisitor(new JavaTypeVariants());
        JavaType.Class variant = (JavaType.Class) visitor.visit(selfReferencingWithField("com.example.C"), 0);
        JavaType.Class other = (JavaType.Class) visitor.visit(selfReferencing("com.example.C"), 0);

        assertNotSame(variant, other);
        assertSame(other, other.getMethods().get(0).getDeclaringType());
    }

    @Test
    void variablesDifferingInTypeFlagsOrAnnotationsStayApart() {
        TypeVariantVisitor visitor = new TypeVariantVisitor(new JavaTypeVariants());
        JavaType.Class owner = cls("com.example.A");
        JavaType.Class foo = cls("com.example.Foo");
        // Registers x of type Foo in A, with flags 1 and no annotations.
        visitor.visit(new JavaType.Variable(null, 1, "x", owner, foo, null), 0);

        JavaType.Class fooInterface = new JavaType.Class(null, 1, "com.example.Foo", JavaType.Class.Kind.Interface, null, null, null, null, null, null, null);
        // Each candidate differs from the registered variable in exactly one part: a field type
        // that is an interface, flags 2, or an added annotation. Each one must come back as
        // itself.
        for (JavaType.Variable other : List.of(new JavaType.Variable(null, 1, "x", owner, fooInterface, null),
                new JavaType.Variable(null, 2, "x", owner, foo, null),
                new JavaType.Variable(null, 1, "x", owner, foo, List.of(cls("com.example.Ann"))))) {
            assertSame(other, visitor.visit(other, 0));
        }
    }

    @Test
    void annotationsAndIntersectionsWithOtherPartsStayApart() {
        TypeVariantVisitor visitor = new TypeVariantVisitor(new JavaTypeVariants());
        JavaType.Annotation tag = (JavaType.Annotation) visitor.visit(annotation("com.example.Tag", "x"), 0);
        // An intersection whose single part is the class Foo.
        JavaType.Intersection bound = (JavaType.Intersection) visitor.visit(new JavaType.Intersection(List.of(cls("com.example.Foo"))), 0);

        assertNotSame(tag, visitor.visit(annotation("com.example.Tag", "y"), 0));
        JavaType.Class fooInterface = new JavaType.Class(null, 1, "com.example.Foo", JavaType.Class.Kind.Interface, null, null, null, null, null, null, null);
        // An intersection whose only part differs in kind is kept apart from it.
        assertNotSame(bound, visitor.visit(new JavaType.Intersection(List.of(fooInterface)), 0));
    }
}
