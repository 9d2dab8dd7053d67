/*
 * Tests TypeVariantDeduplicator, which maps each visited JavaType to a canonical instance held in
 * a JavaTypeVariants. The static builders create fresh, structurally equal types on every call, so
 * any sameness in the assertions comes from deduplication. TypeVariantVisitorTest reuses them
 * through a static import. The cases cover full classes winning over shallow ones, annotations
 * compared by value, cyclic types that still terminate, rejected candidates that leave no
 * bindings, and field types that keep classes apart.
 */
package io.moderne.serialization.dedup;

import io.moderne.serialization.JavaTypeVariants;
import org.dorlerio.java.tree.JavaType;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TypeVariantDeduplicatorTest {

    /**
     * Builds a full class with flags 1 and no supertypes, fields or methods. Each call returns a
     * new instance.
     */
    static JavaType.Class cls(String fqn) {
        return new JavaType.Class(null, 1, fqn, JavaType.Class.Kind.Class, null, null, null, null, null, null, null);
    }

    /**
     * Same arguments as cls, but shallow, so the two differ only in kind of class object.
     */
    static JavaType.ShallowClass shallow(String fqn) {
        return new JavaType.ShallowClass(null, 1, fqn, JavaType.Class.Kind.Class, null, null, null, null, null, null, null);
    }

    /**
     * A class with one method whose declaring type is the class itself.
     */
    static JavaType.Class selfReferencing(String fqn) {
        JavaType.Class c = cls(fqn);
        // The method is declared by c, returns c and takes one c parameter, so walking c leads
        // back to c.
        JavaType.Method m = new JavaType.Method(null, 1, c, "copy", c, List.of("other"), List.of(c), null, null, null);
        // Methods are attached after construction because the method needs c to exist first.
        c.unsafeSet(null, null, null, null, null, null, new JavaType.Method[]{m});
        return c;
    }

    /**
     * A self-referencing class that also declares a field, so it differs from {@link #selfReferencing}
     * only after its methods have been compared.
     */
    static JavaType.Class selfReferencingWithField(String fqn) {
        JavaType.Class c = selfReferencing(fqn);
        // The method list is turned back into an array so the same method, still pointing at c, is
        // kept while a field is added.
        c.unsafeSet(null, null, null, null, null,
                new JavaType.Variable[]{new JavaType.Variable(null, 1, "f", c, c, null)}, c.getMethods().toArray(JavaType.EMPTY_METHOD_ARRAY));
        return c;
    }

    static JavaType.Class withField(String fqn, JavaType fieldType) {
        JavaType.Class c = cls(fqn);
        // The field's owner is c and only its type varies between calls, so a test can change just
        // that one part.
        c.unsafeSet(null, null, null, null, null, new JavaType.Variable[]{new JavaType.Variable(null, 1, "f", c, fieldType, null)}, null);
        return c;
    }

    static JavaType.Annotation annotation(String fqn, Object value) {
        // The annotation type is a fresh class each call, so two annotations share a type instance
        // only after deduplication.
        return new JavaType.Annotation(cls(fqn), List.of(
                new JavaType.Annotation.SingleElementValue(null, value, null)));
    }

    @Test
    void fullClassWinsOverShallowOne() {
        JavaTypeVariants variants = new JavaTypeVariants();
        JavaType.Class full = cls("com.example.A");

        // A new deduplicator is used for each visit while the variants stay the same, showing that
        // the canonical instances live in JavaTypeVariants.
        assertSame(full, new TypeVariantDeduplicator(variants).visit(full, 0));
        assertSame(full, new TypeVariantDeduplicator(variants).visit(shallow("com.example.A"), 0));

        // a shallow class seen first gives way once the full class arrives
        JavaTypeVariants later = new JavaTypeVariants();
        JavaType.ShallowClass first = shallow("com.example.B");
        assertSame(first, new TypeVariantDeduplicator(later).visit(first, 0));
        JavaType.Class fullB = cls("com.example.B");
        // A full class arriving after a shallow one replaces it as canonical, so later shallow
        // visits resolve to fullB.
        assertSame(fullB, new TypeVariantDeduplicator(later).visit(fullB, 0));
        assertSame(fullB, new TypeVariantDeduplicator(later).visit(shallow("com.example.B"), 0));
    }

    @Test
    void annotationsAreComparedBySignatureAndValues() {
        TypeVariantDeduplicator deduplicator = new TypeVariantDeduplicator(new JavaTypeVariants());
        JavaType canonical = deduplicator.visit(annotation("com.example.Tag", "x"), 0);

        JavaType same = deduplicator.visit(annotation("com.example.Tag", "x"), 0);
        JavaType otherValue = deduplicator.visit(annotation("com.example.Tag", "y"), 0);

        assertSame(canonical, same);
        assertNotSame(canonical, otherValue);
        // The differing values keep the annotations apart, yet their annotation type still
        // resolves to one class instance.
        assertSame(((JavaType.Annotation) canonical).getType(), ((JavaType.Annotation) otherValue).getType());
    }

    @Test
    void cycleThroughMethodDeclaringTypeTerminates() {
        TypeVariantDeduplicator deduplicator = new TypeVariantDeduplicator(new JavaTypeVariants());
        // The visit must terminate despite the cycle, and the second, structurally equal class
        // resolves to the first.
        JavaType.Class first = (JavaType.Class) deduplicator.visit(selfReferencing("com.example.C"), 0);
        JavaType.Class second = (JavaType.Class) deduplicator.visit(selfReferencing("com.example.C"), 0);

        assertSame(first, second);
        JavaType.Method method = first.getMethods().get(0);
        assertSame(first, method.getDeclaringType());
        // The canonical class's method points back to that same canonical instance through both
        // its declaring type and its parameter.
        assertSame(first, method.getParameterTypes().get(0));
    }

    @Test
    void rejectedVariantLeavesNoTypesBoundToIt() {
        TypeVariantDeduplicator deduplicator = new TypeVariantDeduplicator(new JavaTypeVariants());
        // The class with a field is registered first. The fieldless one matches it up to the
        // methods and differs only afterwards, so any bindings made during that comparison must
        // not remain.
        JavaType.Class variant = (JavaType.Class) deduplicator.visit(selfReferencingWithField("com.example.C"), 0);
        JavaType.Class other = (JavaType.Class) deduplicator.visit(selfReferencing("com.example.C"), 0);

        assertNotSame(variant, other);
        assertSame(other, other.getMethods().get(0).getDeclaringType());
        assertSame(other, other.getMethods().get(0).getParameterTypes().get(0));
    }

    @Test
    void objectBoundedTypeVariableKeepsResolvingToTheUnboundedVariant() {
        TypeVariantDeduplicator deduplicator = new TypeVariantDeduplicator(new JavaTypeVariants());
        // The unbounded T is registered before the Object-bounded one.
        JavaType unbounded = deduplicator.visit(new JavaType.GenericTypeVariable(null, "T", JavaType.GenericTypeVariable.Variance.INVARIANT, null), 0);
        JavaType.GenericTypeVariable objectBounded = new JavaType.GenericTypeVariable(null, "T",
                JavaType.GenericTypeVariable.Variance.INVARIANT, List.of(cls("java.lang.Object")));

        // T bounded by java.lang.Object resolves to the unbounded T. The second visit checks that
        // the result holds on repeated visits.
        assertSame(unbounded, deduplicator.visit(objectBounded, 0));
        assertSame(unbounded, deduplicator.visit(objectBounded, 0));
    }

    @Test
    void fieldsOfDifferentTypesKeepClassesApart() {
        TypeVariantDeduplicator deduplicator = new TypeVariantDeduplicator(new JavaTypeVariants());
        deduplicator.visit(withField("com.example.A", cls("com.example.Foo")), 0);
        // Same name as the registered field type, but an interface.
        JavaType.Class fooInterface = new JavaType.Class(null, 1, "com.example.Foo", JavaType.Class.Kind.Interface, null, null, null, null, null, null, null);
        JavaType.Class a = (JavaType.Class) deduplicator.visit(withField("com.example.A", fooInterface), 0);

        // The second A keeps its interface field type, so it was not merged with the A whose field
        // type is the class Foo.
        assertSame(fooInterface, a.getMembers().get(0).getType());
    }
}
