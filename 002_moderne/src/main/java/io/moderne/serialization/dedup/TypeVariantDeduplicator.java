package io.moderne.serialization.dedup;

import io.moderne.serialization.JavaTypeVariants;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.dorlerio.java.UnsafeJavaTypeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.java.tree.JavaType;

/**
 * Find "equivalent" {@link JavaType}s among the variants held by {@link JavaTypeVariants}, and reuse these equivalent type variants.
 * This could save memory, as this means that fewer copies of the same class need to be kept in memory.
 * Furthermore, having type references be the same JVM object can make local caching easier / more effective.
 */
@RequiredArgsConstructor
final class TypeVariantDeduplicator extends UnsafeJavaTypeVisitor<Integer> {
    /**
     * Sets returned by variantsOf are added to here, so new canonical variants become visible to
     * every user of this store.
     */
    private final JavaTypeVariants variants;
    /**
     * Maps each visited instance, by identity, to its canonical variant, so distinct but equal
     * instances are each resolved only once.
     */
    private final Map<JavaType, JavaType> canonicalTypes = new IdentityHashMap<>();
    /**
     * Types currently being compared or visited, mapped to the variant assumed for them. This is
     * what stops cycles, such as a method whose declaring type is the class being compared.
     */
    private final Map<JavaType, JavaType> inProgress = new IdentityHashMap<>();
    /**
     * Types mapped in canonicalTypes while a comparison runs, in order. Such a mapping rests on the
     * comparison's assumption, so it is taken out again when the comparison fails.
     */
    private final List<JavaType> assumed = new ArrayList<>();
    private int comparisons;

    /** Compare type lists by fully qualified name so ordering doesn't matter. */
    private static final Comparator<JavaType.FullyQualified> byFullyQualifiedName =
            Comparator.comparing(JavaType.FullyQualified::getFullyQualifiedName);

    /**
     * Cached mappings hold strong references to their keys, so they grow until cleared.
     */
    final void clearCaches() {
        canonicalTypes.clear();
        inProgress.clear();
    }

    @SuppressWarnings("ReplaceNullCheck")
    @Override
    public final JavaType visit(@Nullable JavaType javaType, Integer p) {
        if (javaType == null) {
            return null;
        }
        JavaType rewritten;
        if ((rewritten = canonicalTypes.get(javaType)) != null) {
            return rewritten;
        }
        // Cycle reached: the type is mid-comparison, so the assumed candidate is returned and
        // comparisons further up build on that assumption.
        if ((rewritten = inProgress.get(javaType)) != null) {
            return rewritten;
        }

        // Annotation: deduplicate its type and element values first, then look for an
        // equivalent annotation among the known variants.
        if (javaType instanceof JavaType.Annotation) {
            JavaType.Annotation ann = (JavaType.Annotation) javaType;
            // Recursively dedup the annotation type itself (e.g. Deprecated, NotNull)
            JavaType.FullyQualified canonicalType = (JavaType.FullyQualified) visit(ann.getType(), p);
            // Recursively dedup element values - values may contain nested annotations
            List<JavaType.Annotation.ElementValue> evs = ann.getValues();
            // The annotation is rebuilt below only when the type or the value list differs by
            // identity from the original.
            List<JavaType.Annotation.ElementValue> canonicalValues = ListUtils.map(evs, it -> visitAnnotationElementValue(it, p));
            if (canonicalType != ann.getType() || canonicalValues != evs) {
                ann = new JavaType.Annotation(canonicalType, canonicalValues);
            }
            Set<JavaType> existing = variants.variantsOf(ann);
            // Iterates over a copy because the recursive visits inside isEquivalent can add to
            // this same set.
            for (JavaType e : new ArrayList<>(existing)) {
                if (e instanceof JavaType.Annotation) {
                    if (isEquivalent(ann, e)) {
                        return canonicalize(javaType, e);
                    }
                }
            }
            // Inside a comparison the annotation is not recorded, as its parts may rest on the
            // comparison's assumption.
            if (comparisons > 0) {
                return javaType;
            }
            // Nothing equivalent was found, so the (possibly rebuilt) annotation becomes a new
            // variant. The original instance maps to it.
            existing.add(ann);
            canonicalTypes.put(javaType, ann);
            return ann;
        }

        // GenericTypeVariable with Object-only bounds is semantically "no bounds" (unbounded type variable).
        // Unwrap to an unbounded GTV and resolve that instead.
        JavaType.GenericTypeVariable gtv;
        // For example, <T extends Object> is handled like <T>, so both resolve through the
        // same unbounded form.
        if (javaType instanceof JavaType.GenericTypeVariable &&
                (gtv = (JavaType.GenericTypeVariable) javaType).getBounds().size() == 1 &&
                gtv.getBounds().get(0) instanceof JavaType.FullyQualified &&
                "java.lang.Object".equals(((JavaType.FullyQualified) gtv.getBounds().get(0)).getFullyQualifiedName())) {
            JavaType.GenericTypeVariable unbounded = new JavaType.GenericTypeVariable(null, gtv.getName(), JavaType.GenericTypeVariable.Variance.INVARIANT, null);
            // The original maps to the variant that the unbounded instance resolves to, not to
            // that temporary instance.
            return canonicalize(javaType, visit(unbounded, p));
        }

        Set<JavaType> existing = variants.variantsOf(javaType);

        // ShallowClass fast-path: look for a Class variant first (cheaply, no recursive visiting
        // across multiple candidates), then fall back to a memberless ShallowClass. For
        // non-bare-name ShallowClass (has members), fall through to scan all candidates via
        // the normal loop below.
        JavaType fallbackShallow = null;
        // A ShallowClass carries little detail, so any full Class variant of the same type is
        // taken as-is, without comparing members.
        if (javaType instanceof JavaType.ShallowClass) {
            JavaType.ShallowClass sc = (JavaType.ShallowClass) javaType;
            // Only a shallow class with no methods and no members may reuse another memberless
            // ShallowClass.
            boolean bareNameOnly = sc.getMethods().isEmpty() && sc.getMembers().isEmpty();
            for (JavaType c : existing) {
                if (c instanceof JavaType.Class && !(c instanceof JavaType.ShallowClass)) {
                    canonicalTypes.put(javaType, c);
                    return c;
                } else if (fallbackShallow == null && bareNameOnly && c instanceof JavaType.ShallowClass) {
                    JavaType.ShallowClass candidate = (JavaType.ShallowClass) c;
                    if (candidate.getMethods().isEmpty() && candidate.getMembers().isEmpty()) {
                        // This informs the fallback logic below when no Class variants were found,
                        // and thus this ShallowClass can just be reused as-is
                        fallbackShallow = c;
                    }
                }
            }
            if (fallbackShallow != null) {
                canonicalTypes.put(javaType, fallbackShallow);
                return fallbackShallow;
            }
        }

        // Copied because recursive visits inside isEquivalent can add to this same set.
        for (JavaType e : new ArrayList<>(existing)) {
            // While comparing, javaType is assumed to map to e, so references that lead back
            // to javaType resolve to e.
            inProgress.put(javaType, e);
            int mark = assumed.size();
            comparisons++;
            boolean equivalent = isEquivalent(javaType, e);
            comparisons--;
            // Removed whether or not the candidate matched, so a rejected assumption does not
            // carry over to the next candidate.
            inProgress.remove(javaType);

            if (equivalent) {
                return canonicalize(javaType, e);
            }
            // Matches found under the rejected assumption may rest on it, so they are undone.
            List<JavaType> rejected = assumed.subList(mark, assumed.size());
            rejected.forEach(canonicalTypes::remove);
            rejected.clear();
        }

        // Inside a comparison, a type that matches no variant is returned as it is: no variant
        // refers to what visiting it would give, and visiting would bind its parts to the assumed
        // variant.
        if (comparisons > 0) {
            return javaType;
        }

        // No equivalent variant found; visit the type and register the result as a new variant
        inProgress.put(javaType, javaType);
        // Nested types are deduplicated through this visitor, and the result may be a new
        // instance. That result, not the original, is what gets registered.
        JavaType visited = super.visit(javaType, p);
        inProgress.remove(javaType);

        // Later equivalent types will resolve to this instance.
        existing.add(visited);
        canonicalTypes.put(javaType, visited);
        return visited;
    }

    /**
     * Maps javaType to its canonical variant. A mapping made inside a comparison holds only if that
     * comparison does, so it is noted to be taken back.
     */
    private JavaType canonicalize(JavaType javaType, JavaType canonical) {
        canonicalTypes.put(javaType, canonical);
        if (comparisons > 0) {
            assumed.add(javaType);
        } else {
            assumed.clear();
        }
        return canonical;
    }

    @Override
    public final JavaType.Annotation.ElementValue visitAnnotationElementValue(JavaType.Annotation.ElementValue ev, Integer p) {
        // The element is visited in every case. A new value is built only when something changed
        // by identity, so untouched values keep their instances.
        JavaType element = visit(ev.getElement(), p);
        if (ev instanceof JavaType.Annotation.SingleElementValue) {
            JavaType.Annotation.SingleElementValue sev = (JavaType.Annotation.SingleElementValue) ev;
            if (sev.getReferenceValue() != null) {
                @SuppressWarnings("ConstantConditions")
                JavaType refValue = visit(sev.getReferenceValue(), p);
                if (refValue != sev.getReferenceValue() || element != sev.getElement()) {
                    // A rebuilt value carries a null constant, so only the reference form is set.
                    return new JavaType.Annotation.SingleElementValue(element, null, refValue);
                }
                return sev;
            }
            if (element != sev.getElement()) {
                return new JavaType.Annotation.SingleElementValue(element, sev.getConstantValue(), null);
            }
        } else if (ev instanceof JavaType.Annotation.ArrayElementValue) {
            JavaType.Annotation.ArrayElementValue aev = (JavaType.Annotation.ArrayElementValue) ev;
            if (aev.getReferenceValues() != null) {
                JavaType[] refValues = null;
                for (int i = 0; i < aev.getReferenceValues().length; i++) {
                    @SuppressWarnings("ConstantConditions")
                    JavaType arrayElem = visit(aev.getReferenceValues()[i], p);
                    if (arrayElem != aev.getReferenceValues()[i]) {
                        if (refValues == null) {
                            // The array is cloned on the first changed entry only, so it is copied
                            // at most once and never when nothing changed.
                            refValues = aev.getReferenceValues().clone();
                        }
                        refValues[i] = arrayElem;
                    }
                }
                if (refValues != null || element != aev.getElement()) {
                    return new JavaType.Annotation.ArrayElementValue(element, null, refValues != null ? refValues : aev.getReferenceValues());
                }
                return aev;
            }
            if (element != aev.getElement()) {
                return new JavaType.Annotation.ArrayElementValue(element, aev.getConstantValues(), null);
            }
        }
        return ev;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean isEquivalent(JavaType jt, JavaType variant) {
        if (jt == variant) {
            return true;
        }

        // Fast-path: types whose classes are unrelated are never equivalent.
        // ShallowClass and Class instances may still match each other.
        if (!(jt.getClass().isAssignableFrom(variant.getClass()) || variant.getClass().isAssignableFrom(jt.getClass()))) {
            return false;
        }

        if (jt instanceof JavaType.Class) {
            JavaType.Class c1 = (JavaType.Class) jt;
            JavaType.Class c2 = (JavaType.Class) variant;
            // Scalar fields are compared first. Nested types are then visited and must be
            // identical to the variant's own references, which are already canonical because
            // variants are registered only after visiting.
            if (c1.getFlagsBitMap() != c2.getFlagsBitMap() ||
                    !c1.getFullyQualifiedName().equals(c2.getFullyQualifiedName()) ||
                    c1.getKind() != c2.getKind() ||
                    !fullyQualifiedEquivalent(c1.getOwningClass(), c2.getOwningClass()) ||
                    !sameVisitedType(c1.getSupertype(), c2.getSupertype()) ||
                    !typeListsEquivalent(c1.getInterfaces(), c2.getInterfaces()) ||
                    !methodsEquivalent(c1.getMethods(), c2.getMethods()) ||
                    !membersEquivalent(c1.getMembers(), c2.getMembers()) ||
                    !annotationsEquivalent(c1.getAnnotations(), c2.getAnnotations()) ||
                    !typeListsEquivalent(c1.getTypeParameters(), c2.getTypeParameters())) {
                return false;
            }
            return true;
        } else if (jt instanceof JavaType.Parameterized) {
            JavaType.Parameterized p1 = (JavaType.Parameterized) jt;
            JavaType.Parameterized p2 = (JavaType.Parameterized) variant;
            if (!sameVisitedType(p1.getType(), p2.getType()) ||
                    !typeListsEquivalent(p1.getTypeParameters(), p2.getTypeParameters())) {
                return false;
            }
            return true;
        } else if (jt instanceof JavaType.Array) {
            JavaType.Array a1 = (JavaType.Array) jt;
            JavaType.Array a2 = (JavaType.Array) variant;
            return sameVisitedType(a1.getElemType(), a2.getElemType()) &&
                    annotationsEquivalent(a1.getAnnotations(), a2.getAnnotations());
        } else if (jt instanceof JavaType.GenericTypeVariable) {
            JavaType.GenericTypeVariable gtv1 = (JavaType.GenericTypeVariable) jt;
            JavaType.GenericTypeVariable gtv2 = (JavaType.GenericTypeVariable) variant;
            return gtv1.getName().equals(gtv2.getName()) &&
                    gtv1.getVariance() == gtv2.getVariance() &&
                    typeListsEquivalent(gtv1.getBounds(), gtv2.getBounds());
        } else if (jt instanceof JavaType.Method) {
            JavaType.Method m1 = (JavaType.Method) jt;
            JavaType.Method m2 = (JavaType.Method) variant;
            // Compare method flags with bit 62 masked out
            long flagMask = 0xbfffffffffffffffL;
            if (!m1.getName().equals(m2.getName()) ||
                    (m1.getFlagsBitMap() & flagMask) != (m2.getFlagsBitMap() & flagMask) ||
                    !annotationsEquivalent(m1.getAnnotations(), m2.getAnnotations()) ||
                    !typeListsEquivalent(m1.getParameterTypes(), m2.getParameterTypes()) ||
                    !sameVisitedType(m1.getReturnType(), m2.getReturnType()) ||
                    !thrownTypesEquivalent(m1.getThrownExceptions(), m2.getThrownExceptions()) ||
                    !sameVisitedType(m1.getDeclaringType(), m2.getDeclaringType())) {
                return false;
            }
            return true;
        } else if (jt instanceof JavaType.Variable) {
            JavaType.Variable v1 = (JavaType.Variable) jt;
            JavaType.Variable v2 = (JavaType.Variable) variant;
            return v1.getName().equals(v2.getName()) &&
                    sameVisitedType(v1.getOwner(), v2.getOwner()) &&
                    v1.getFlagsBitMap() == v2.getFlagsBitMap() &&
                    sameVisitedType(v1.getType(), v2.getType()) &&
                    annotationsEquivalent(v1.getAnnotations(), v2.getAnnotations());
        } else if (jt instanceof JavaType.MultiCatch) {
            JavaType.MultiCatch mc1 = (JavaType.MultiCatch) jt;
            JavaType.MultiCatch mc2 = (JavaType.MultiCatch) variant;
            return typeListsEquivalent(mc1.getThrowableTypes(), mc2.getThrowableTypes());
        } else if (jt instanceof JavaType.Intersection) {
            JavaType.Intersection i1 = (JavaType.Intersection) jt;
            JavaType.Intersection i2 = (JavaType.Intersection) variant;
            return typeListsEquivalent(i1.getBounds(), i2.getBounds());
        } else if (jt instanceof JavaType.Annotation) {
            JavaType.Annotation a1 = (JavaType.Annotation) jt;
            JavaType.Annotation a2 = (JavaType.Annotation) variant;
            if (!sameVisitedType(a1.getType(), a2.getType())) {
                return false;
            }
            List<JavaType.Annotation.ElementValue> v1 = a1.getValues();
            List<JavaType.Annotation.ElementValue> v2 = a2.getValues();
            if (v1.size() != v2.size()) {
                return false;
            }
            for (int i = 0; i < v1.size(); i++) {
                // Element values are compared with equals rather than by visiting them.
                if (!Objects.equals(v1.get(i), v2.get(i))) {
                    return false;
                }
            }
            return true;
        } else {
            return true; // Primitive, unknown type, etc.
        }
    }

    private boolean methodsEquivalent(List<JavaType.Method> l1, List<JavaType.Method> l2) {
        if (l1.size() != l2.size()) {
            return false;
        }
        for (int i = 0; i < l1.size(); i++) {
            JavaType.Method m1 = l1.get(i);
            JavaType.Method m2 = l2.get(i);
            // Compared position by position, so the same methods in a different order do not
            // match.
            if (visit(m1, 0) != m2) {
                return false;
            }
        }
        return true;
    }

    private boolean membersEquivalent(List<JavaType.Variable> l1, List<JavaType.Variable> l2) {
        if (l1.size() != l2.size()) {
            return false;
        }
        for (int i = 0; i < l1.size(); i++) {
            JavaType.Variable v1 = l1.get(i);
            JavaType.Variable v2 = l2.get(i);
            if (visit(v1, 0) != v2) {
                return false;
            }
        }
        return true;
    }

    private boolean fullyQualifiedEquivalent(JavaType.FullyQualified testType, JavaType.FullyQualified variantType) {
        // Neither side has an owning class.
        if (testType == null && variantType == null) {
            return true;
        }
        if (testType == null || variantType == null) {
            return false;
        }
        JavaType canonical = visit(testType, 0);
        if (canonical == variantType) {
            return true;
        }
        // If visiting yields a different instance, an equal fully qualified name still counts as a
        // match.
        if (canonical instanceof JavaType.FullyQualified && variantType instanceof JavaType.FullyQualified) {
            return ((JavaType.FullyQualified) canonical).getFullyQualifiedName()
                    .equals(((JavaType.FullyQualified) variantType).getFullyQualifiedName());
        }
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    private boolean sameVisitedType(@Nullable JavaType testType, @Nullable JavaType variantType) {
        // A null testType visits to null, so two nulls match and null against non-null does not.
        JavaType canonical = visit(testType, 0);
        if (canonical == variantType) {
            return true;
        }
        return false;
    }

    private boolean typeListsEquivalent(@Nullable List<? extends JavaType> l1, @Nullable List<? extends JavaType> l2) {
        if (l1 == null && l2 == null) {
            return true;
        }
        if (l1 == null || l2 == null || l1.size() != l2.size()) {
            return false;
        }
        for (int i = 0; i < l1.size(); i++) {
            JavaType jt1 = l1.get(i);
            JavaType jt2 = l2.get(i);
            // Order matters here, unlike for annotations.
            if (visit(jt1, 0) != jt2) {
                return false;
            }
        }
        return true;
    }

    private boolean thrownTypesEquivalent(@Nullable List<? extends JavaType> l1, @Nullable List<? extends JavaType> l2) {
        // Thrown exceptions are only compared when both sides list some;
        // a null or empty list on either side matches anything.
        boolean n1 = l1 == null || l1.isEmpty();
        boolean n2 = l2 == null || l2.isEmpty();
        if (!n1 && !n2) {
            return typeListsEquivalent(l1, l2);
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean annotationsEquivalent(@Nullable List<? extends JavaType> l1, @Nullable List<? extends JavaType> l2) {
        if (l1 == null && l2 == null) {
            return true;
        }
        if (l1 == null || l2 == null || l1.size() != l2.size()) {
            return false;
        }
        if (l1.isEmpty()) {
            return true;
        }

        // Copy into mutable lists so we can sort defensively regardless of input
        // mutability. deepCopy()/unmodifiable lists would otherwise throw here.
        l1 = new ArrayList<>(l1);
        l2 = new ArrayList<>(l2);

        // Compare annotations sorted by fully qualified name, so their order does not matter
        l1.sort((Comparator) byFullyQualifiedName);
        l2.sort((Comparator) byFullyQualifiedName);
        for (int i = 0; i < l1.size(); i++) {
            JavaType.FullyQualified a1 = unwrapAnnotation((JavaType.FullyQualified) l1.get(i));
            JavaType.FullyQualified a2 = unwrapAnnotation((JavaType.FullyQualified) l2.get(i));
            // Either a canonical identity match or an equal fully qualified name is enough, so
            // annotation argument values play no part in this comparison.
            if (visit(a1, 0) != a2 && !a1.getFullyQualifiedName().equals(a2.getFullyQualifiedName())) {
                return false;
            }
        }
        return true;
    }

    /** Annotation types are stored as {@link JavaType.Annotation} instances; unwrap to their
     * inner type so comparison is on the annotation class, not on the annotation usage details. */
    private static JavaType.FullyQualified unwrapAnnotation(JavaType.FullyQualified annotation) {
        return annotation instanceof JavaType.Annotation
                ? ((JavaType.Annotation) annotation).getType()
                : annotation;
    }
}
