package io.moderne.serialization.dedup;

import io.moderne.serialization.JavaTypeVariants;
import org.dorlerio.java.tree.JavaType;
import org.junit.jupiter.api.Test;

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
}
