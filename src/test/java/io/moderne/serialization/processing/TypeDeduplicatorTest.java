package io.moderne.serialization.processing;

import io.moderne.serialization.JavaTypeVariants;
import org.dorlerio.java.tree.JavaType;
import org.junit.jupiter.api.Test;

import static io.moderne.serialization.processing.PreprocessorTest.cls;
import static org.junit.jupiter.api.Assertions.*;

class TypeDeduplicatorTest {

    /**
     * A class whose one method is declared by and returns the class itself, with a field if asked.
     */
    static JavaType.Class selfReferencing(boolean withField) {
        JavaType.Class c = cls("com.example.C");
        JavaType.Method m = new JavaType.Method(null, 1, c, "copy", c, null, null, null, null, null);
        c.unsafeSet(null, null, null, null, null,
                withField ? new JavaType.Variable[]{new JavaType.Variable(null, 1, "f", c, c, null)} : null, new JavaType.Method[]{m});
        return c;
    }

    @Test
    void rejectedVariantLeavesNoTypesBoundToIt() {
        TypeDeduplicator deduplicator = new TypeDeduplicator(new JavaTypeVariants());
        JavaType.Class variant = (JavaType.Class) deduplicator.visit(selfReferencing(true), 0);
        JavaType.Class other = (JavaType.Class) deduplicator.visit(selfReferencing(false), 0);

        assertNotSame(variant, other);
        assertSame(other, other.getMethods().get(0).getDeclaringType());
    }
}
