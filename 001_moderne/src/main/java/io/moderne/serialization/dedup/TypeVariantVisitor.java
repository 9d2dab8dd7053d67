/*
 * Collapses structurally equal JavaType instances onto one representative, taken from the
 * candidate sets that JavaTypeVariants returns. visit first looks a type up in canonical, then
 * tries each candidate with isEquivalent. isEquivalent visits the test side's referenced types and
 * checks them for identity with the candidate's. At the top level, a type that matches no
 * candidate is visited through the superclass and becomes a candidate itself. During a comparison
 * the type is assumed to equal the candidate through inProgress, so cyclic graphs can compare
 * equal, and matches made under that assumption are recorded in assumed so that they can be rolled
 * back.
 */
package io.moderne.serialization.dedup;

import io.moderne.serialization.JavaTypeVariants;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.java.UnsafeJavaTypeVisitor;
import org.dorlerio.java.tree.JavaType;

final class TypeVariantVisitor extends UnsafeJavaTypeVisitor<Integer> {
    /**
     * Holds the final answer for each resolved type, keyed by identity.
     */
    private final Map<JavaType, JavaType> canonical = new IdentityHashMap<>();
    /**
     * Maps each type on the current visit path to what it is assumed to be: the candidate during a
     * comparison, or the type itself while its parts are visited. A reference that cycles back
     * gets this answer.
     */
    private final Map<JavaType, JavaType> inProgress = new IdentityHashMap<>();
    /**
     * Types put in canonical while a comparison runs, in order. They rest on its assumption, so
     * they are taken out again when it fails.
     */
    private final List<JavaType> assumed = new ArrayList<>();
    /**
     * Depth of nested isEquivalent calls. Zero means visit was not called from inside a
     * comparison.
     */
    private int comparisons;

    private final JavaTypeVariants variants;

    public TypeVariantVisitor(JavaTypeVariants variants) {
        this.variants = variants;
    }

    @Nullable
    @Override
    public JavaType visit(@Nullable JavaType javaType, Integer integer) {
        if (javaType == null) {
            return null;
        }
        JavaType c = canonical.get(javaType);
        if (c != null) {
            return c;
        }
        c = inProgress.get(javaType);
        if (c != null) {
            return c;
        }
        Set<JavaType> ownVariants = variants.variantsOf(javaType);
        // Example: A1 and A2 are two copies of a class whose field has the class's own type. A1 is
        // visited first with no candidates, so it becomes the candidate. For A2, inProgress holds
        // A2 mapped to A1. When the comparison reaches the field's type, A2 again, visit returns
        // A1, which is identical to A1's field type, so A2 maps to A1.
        for (JavaType variant : new ArrayList<>(ownVariants)) {
            inProgress.put(javaType, variant);
            // Entries after this mark were added while testing the current candidate.
            int mark = assumed.size();
            comparisons++;
            boolean equivalent = isEquivalent(javaType, variant);
            comparisons--;
            if (equivalent) {
                inProgress.remove(javaType);
                canonical.put(javaType, variant);
                // A match found inside another comparison holds only if that one does.
                if (comparisons > 0) {
                    assumed.add(javaType);
                } else {
                    // At the outermost level every assumption in the chain has held, so each
                    // recorded match is now final.
                    assumed.clear();
                }
                return variant;
            }
            inProgress.remove(javaType);
            // Matches found under the rejected assumption may rest on it, so they are undone.
            List<JavaType> rejected = assumed.subList(mark, assumed.size());
            rejected.forEach(canonical::remove);
            rejected.clear();
        }

        // Inside a comparison, a type that matches no variant is returned as it is: no variant
        // refers to what visiting it would give, and visiting would bind its parts to the assumed
        // variant.
        if (comparisons > 0) {
            return javaType;
        }

        // Mapping the type to itself makes a cycle that is met while its parts are visited resolve
        // to the type itself.
        inProgress.put(javaType, javaType);
        JavaType visited = super.visit(javaType, integer);
        inProgress.remove(javaType);
        // Writes into the set that variantsOf returned, so later equal types can match this
        // result.
        ownVariants.add(visited);
        canonical.put(javaType, visited);
        return visited;
    }

    // Compares the two types field by field, resolving referenced types through visit
    private boolean isEquivalent(JavaType test, JavaType variant) {
        // Identical objects are equal outright. Otherwise one class must be assignable from the
        // other, and kinds not handled below then count as equal.
        if (test != variant) {
            if (!test.getClass().isAssignableFrom(variant.getClass()) &&
                    !variant.getClass().isAssignableFrom(test.getClass())) {
                return false;
            }
            if (test instanceof JavaType.Class) {
                JavaType.Class t1 = (JavaType.Class) test;
                JavaType.Class t2 = (JavaType.Class) variant;
                // Scalars come first, so a mismatch there ends the && chain before any referenced
                // type is visited.
                return t1.getFlagsBitMap() == t2.getFlagsBitMap() &&
                        t1.getFullyQualifiedName().equals(t2.getFullyQualifiedName()) &&
                        t1.getKind() == t2.getKind() &&
                        matches(t1.getOwningClass(), t2.getOwningClass()) &&
                        matches(t1.getSupertype(), t2.getSupertype()) &&
                        matchesAll(t1.getInterfaces(), t2.getInterfaces()) &&
                        matchesAll(t1.getMethods(), t2.getMethods()) &&
                        matchesAll(t1.getMembers(), t2.getMembers()) &&
                        matchesAll(t1.getAnnotations(), t2.getAnnotations()) &&
                        matchesAll(t1.getTypeParameters(), t2.getTypeParameters());
            } else if (test instanceof JavaType.Parameterized) {
                JavaType.Parameterized t1 = (JavaType.Parameterized) test;
                JavaType.Parameterized t2 = (JavaType.Parameterized) variant;
                return matches(t1.getType(), t2.getType()) &&
                        matchesAll(t1.getTypeParameters(), t2.getTypeParameters());
            } else if (test instanceof JavaType.Array) {
                JavaType.Array t1 = (JavaType.Array) test;
                JavaType.Array t2 = (JavaType.Array) variant;
                return matches(t1.getElemType(), t2.getElemType());
            } else if (test instanceof JavaType.GenericTypeVariable) {
                JavaType.GenericTypeVariable t1 = (JavaType.GenericTypeVariable) test;
                JavaType.GenericTypeVariable t2 = (JavaType.GenericTypeVariable) variant;
                return t1.getName().equals(t2.getName()) &&
                        t1.getVariance() == t2.getVariance() &&
                        matchesAll(t1.getBounds(), t2.getBounds());
            } else if (test instanceof JavaType.Method) {
                JavaType.Method t1 = (JavaType.Method) test;
                JavaType.Method t2 = (JavaType.Method) variant;
                return t1.getName().equals(t2.getName()) &&
                        t1.getFlagsBitMap() == t2.getFlagsBitMap() &&
                        matchesAll(t1.getAnnotations(), t2.getAnnotations()) &&
                        matchesAll(t1.getParameterTypes(), t2.getParameterTypes()) &&
                        matches(t1.getReturnType(), t2.getReturnType()) &&
                        matchesAll(t1.getThrownExceptions(), t2.getThrownExceptions()) &&
                        matches(t1.getDeclaringType(), t2.getDeclaringType());
            } else if (test instanceof JavaType.Variable) {
                JavaType.Variable t1 = (JavaType.Variable) test;
                JavaType.Variable t2 = (JavaType.Variable) variant;
                return t1.getName().equals(t2.getName()) &&
                        matches(t1.getOwner(), t2.getOwner()) &&
                        t1.getFlagsBitMap() == t2.getFlagsBitMap() &&
                        matches(t1.getType(), t2.getType()) &&
                        matchesAll(t1.getAnnotations(), t2.getAnnotations());
            } else if (test instanceof JavaType.MultiCatch) {
                JavaType.MultiCatch t1 = (JavaType.MultiCatch) test;
                JavaType.MultiCatch t2 = (JavaType.MultiCatch) variant;
                return matchesAll(t1.getThrowableTypes(), t2.getThrowableTypes());
            } else if (test instanceof JavaType.Intersection) {
                JavaType.Intersection t1 = (JavaType.Intersection) test;
                JavaType.Intersection t2 = (JavaType.Intersection) variant;
                return matchesAll(t1.getBounds(), t2.getBounds());
            } else if (test instanceof JavaType.Annotation) {
                JavaType.Annotation t1 = (JavaType.Annotation) test;
                JavaType.Annotation t2 = (JavaType.Annotation) variant;
                // Annotation values are compared with equals, not through visit.
                return matches(t1.getType(), t2.getType()) &&
                        t1.getValues().equals(t2.getValues());
            }

        }

        return true;
    }

    /**
     * The test side is resolved to its canonical form and must be the very same object as the
     * candidate's field. Null on both sides matches because visit returns null for null.
     */
    private boolean matches(@Nullable JavaType test, @Nullable JavaType variant) {
        return visit(test, 0) == variant;
    }


    /**
     * Both lists must be null, or have the same length with each test element resolving to the
     * identical candidate element at the same position, so order matters.
     */
    private boolean matchesAll(@Nullable List<? extends JavaType> test, @Nullable List<? extends JavaType> variants) {
        if (test == null && variants == null) {
            return true;
        }

        if ((test == null || variants == null) || test.size() != variants.size()) {
            return false;
        }

        for (int i = 0; i < test.size(); i++) {
            if (visit(test.get(i), 0) != variants.get(i)) {
                return false;
            }
        }
        return true;
    }
}
