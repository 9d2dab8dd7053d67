/*
 * Maps each Java type to one canonical instance drawn from a shared JavaTypeVariants set, so
 * structurally equal types collapse to one object. visit tries each known variant in turn and
 * records the assumed match in inProgress while it compares. sameType and sameTypeList call back
 * into visit on the parts, so a cycle that returns to a type under comparison sees the assumed
 * variant and counts as equal. Matches made inside a comparison are provisional and are undone if
 * that comparison fails. A type that matches nothing at top level has its parts canonicalised by
 * the superclass and then joins the variants.
 */
package io.moderne.serialization.processing;

import io.moderne.serialization.JavaTypeVariants;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.java.UnsafeJavaTypeVisitor;
import org.dorlerio.java.tree.JavaType;

final class TypeDeduplicator extends UnsafeJavaTypeVisitor<Integer> {
    /**
     * Final answers from each type to its canonical instance; a hit here skips all comparison.
     */
    private final Map<JavaType, JavaType> resolved = new IdentityHashMap<>();
    /**
     * Holds the variant currently assumed for a type under comparison, or the type itself while
     * its parts are being rewritten at top level.
     */
    private final Map<JavaType, JavaType> inProgress = new IdentityHashMap<>();
    /**
     * Types put in resolved while a comparison runs, in order. They rest on its assumption, so they
     * are taken out again when it fails.
     */
    private final List<JavaType> assumed = new ArrayList<>();
    /**
     * Depth of nested comparisons; zero means visit was called from outside any comparison.
     */
    private int comparisons;
    private final JavaTypeVariants variants;

    @Override
    public JavaType visit(@Nullable JavaType nullableType, Integer p) {
        if (nullableType == null) {
            return null;
        }

        JavaType existingResolution = resolved.get(nullableType);
        if (existingResolution != null) {
            return existingResolution;
        }

        // A type already under comparison or rewrite resolves to what inProgress holds for it,
        // which closes cycles.
        existingResolution = inProgress.get(nullableType);
        if (existingResolution != null) {
            return existingResolution;
        }

        //noinspection ConstantConditions
        Set<JavaType> variants = this.variants.variantsOf(nullableType);
        // Iterates a snapshot, so additions to the variant set cannot disturb the loop.
        for (JavaType variant : new ArrayList<>(variants)) {
            // Assumes the match before comparing: if the comparison reaches this type again, it
            // gets variant back and treats that part as equal.
            inProgress.put(nullableType, variant);
            // Marks where the assumed entries made by this attempt begin, so only those are
            // dropped if it fails.
            int mark = assumed.size();
            comparisons++;

            JavaType original = nullableType;
            JavaType test = variant;

            boolean equivalent;
            if (original == test) {
                equivalent = true;
            } else if (!original.getClass().isAssignableFrom(test.getClass()) && !test.getClass().isAssignableFrom(original.getClass())) {
                equivalent = false;
            } else if (original instanceof JavaType.Class) {
                // Scalar fields are tested first, and && stops at the first mismatch. The
                // recursive list checks therefore run only for candidates that agree on flags,
                // name and kind.
                JavaType.Class left = (JavaType.Class) original;
                JavaType.Class right = (JavaType.Class) test;

                //noinspection EqualsReplaceableByObjectsCall
                equivalent = left.getFlagsBitMap() == right.getFlagsBitMap() &&
                        left.getFullyQualifiedName().equals(right.getFullyQualifiedName()) &&
                        left.getKind() == right.getKind() &&
                        sameType(left.getOwningClass(), right.getOwningClass()) &&
                        sameType(left.getSupertype(), right.getSupertype()) &&
                        sameTypeList(left.getInterfaces(), right.getInterfaces()) &&
                        sameTypeList(left.getMethods(), right.getMethods()) &&
                        sameTypeList(left.getMembers(), right.getMembers()) &&
                        sameTypeList(left.getAnnotations(), right.getAnnotations()) &&
                        sameTypeList(left.getTypeParameters(), right.getTypeParameters());
            } else if (original instanceof JavaType.Parameterized) {
                JavaType.Parameterized left = (JavaType.Parameterized) original;
                JavaType.Parameterized right = (JavaType.Parameterized) test;
                equivalent = sameType(left.getType(), right.getType()) &&
                        sameTypeList(left.getTypeParameters(), right.getTypeParameters());
            } else if (original instanceof JavaType.Array) {
                JavaType.Array left = (JavaType.Array) original;
                JavaType.Array right = (JavaType.Array) test;
                equivalent = sameType(left.getElemType(), right.getElemType());
            } else if (original instanceof JavaType.GenericTypeVariable) {
                JavaType.GenericTypeVariable left = (JavaType.GenericTypeVariable) original;
                JavaType.GenericTypeVariable right = (JavaType.GenericTypeVariable) test;
                equivalent = left.getName().equals(right.getName()) &&
                        left.getVariance() == right.getVariance() &&
                        sameTypeList(left.getBounds(), right.getBounds());
            } else if (original instanceof JavaType.Method) {
                JavaType.Method left = (JavaType.Method) original;
                JavaType.Method right = (JavaType.Method) test;
                equivalent = left.getName().equals(right.getName()) &&
                        left.getFlagsBitMap() == right.getFlagsBitMap() &&
                        sameTypeList(left.getAnnotations(), right.getAnnotations()) &&
                        sameTypeList(left.getParameterTypes(), right.getParameterTypes()) &&
                        sameType(left.getReturnType(), right.getReturnType()) &&
                        sameTypeList(left.getThrownExceptions(), right.getThrownExceptions()) &&
                        sameType(left.getDeclaringType(), right.getDeclaringType());
            } else if (original instanceof JavaType.Variable) {
                JavaType.Variable left = (JavaType.Variable) original;
                JavaType.Variable right = (JavaType.Variable) test;
                //noinspection EqualsReplaceableByObjectsCall
                equivalent = left.getName().equals(right.getName()) &&
                        sameType(left.getOwner(), right.getOwner()) &&
                        left.getFlagsBitMap() == right.getFlagsBitMap() &&
                        sameType(left.getType(), right.getType()) &&
                        sameTypeList(left.getAnnotations(), right.getAnnotations());
            } else if (original instanceof JavaType.MultiCatch) {
                JavaType.MultiCatch left = (JavaType.MultiCatch) original;
                JavaType.MultiCatch right = (JavaType.MultiCatch) test;
                equivalent = sameTypeList(left.getThrowableTypes(), right.getThrowableTypes());
            } else if (original instanceof JavaType.Intersection) {
                JavaType.Intersection left = (JavaType.Intersection) original;
                JavaType.Intersection right = (JavaType.Intersection) test;
                equivalent = sameTypeList(left.getBounds(), right.getBounds());
            } else if (original instanceof JavaType.Annotation) {
                JavaType.Annotation left = (JavaType.Annotation) original;
                JavaType.Annotation right = (JavaType.Annotation) test;
                // Annotation values are compared with equals rather than resolved through visit.
                equivalent = sameType(left.getType(), right.getType()) &&
                        left.getValues().equals(right.getValues());
            } else {
                // Any other kind that passed the class check counts as equal without any field
                // comparison.
                equivalent = true;
            }

            // Drops the assumption and leaves this comparison level, whatever the outcome.
            inProgress.remove(nullableType);
            comparisons--;

            if (equivalent) {
                resolved.put(nullableType, variant);
                // A match found inside another comparison holds only if that one does.
                if (comparisons > 0) {
                    assumed.add(nullableType);
                } else {
                    // At top level every entry in resolved is final, so the provisional list is
                    // emptied.
                    assumed.clear();
                }
                return variant;
            }
            // Matches found under the rejected assumption may rest on it, so they are undone.
            List<JavaType> rejected = assumed.subList(mark, assumed.size());
            // The subList is a view, so clearing it after the removals cuts assumed back to mark.
            // For example, with mark 2 and entries X, Y, A, B, the resolved entries for A and B
            // are removed and assumed goes back to X, Y.
            rejected.forEach(resolved::remove);
            rejected.clear();
        }

        // Inside a comparison, a type that matches no variant is returned as it is: no variant
        // refers to what visiting it would give, and visiting would bind its parts to the assumed
        // variant.
        if (comparisons > 0) {
            return nullableType;
        }

        // The type maps to itself while the superclass rewrites its parts, so a part that leads
        // back to it gets the type itself.
        inProgress.put(nullableType, nullableType);
        JavaType t = super.visit(nullableType, p);
        inProgress.remove(nullableType);

        // The rewritten type becomes a variant, so a later equal type resolves to it.
        variants.add(t);
        resolved.put(nullableType, t);
        return t;
    }

    /**
     * Resolves the left part to its canonical form and compares it by identity with the variant's
     * part; an equal but distinct object counts as different.
     */
    private boolean sameType(@Nullable JavaType test, @Nullable JavaType variant) {
        //noinspection ConstantConditions
        return visit(test, 0) == variant;
    }

    /**
     * Both null counts as equal; one null or a size difference does not. Elements are compared
     * pairwise in order, each the same way as sameType.
     */
    private boolean sameTypeList(@Nullable List<? extends JavaType> test, @Nullable List<? extends JavaType> variant) {
        //noinspection ConstantConditions
        if (test == null && variant == null) {
            return true;
        }
        if (test == null || variant == null || test.size() != variant.size()) {
            return false;
        }
        for (int i = 0; i < test.size(); i++) {
            if (visit(test.get(i), 0) != variant.get(i)) {
                return false;
            }
        }
        return true;
    }


    /**
     * The variant set is shared with the caller and grows as new canonical types are added.
     */
    public TypeDeduplicator(JavaTypeVariants multiRepoCache) {
        this.variants = multiRepoCache;
    }
}
