/*
 * Walks a Java tree and swaps every type it reaches, and every JavaSourceSet marker, for a copy
 * built by copyType. Both caches last as long as the instance, so visiting several trees with one
 * TypeCopier makes them share copies. Classpath types in a source set also share copies with the
 * types found in the tree. copyType builds each copy as an empty shell, caches it, and only then
 * copies the parts, which is what lets cyclic graphs finish.
 */
package io.moderne.serialization.processing;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.dorlerio.internal.ListUtils;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.Marker;

/**
 * Replaces each {@link JavaType} and {@link JavaSourceSet} marker it visits with a copy.
 * Copies are cached by identity, so the copied type graph keeps the sharing and cycles of the original.
 */
public final class TypeCopier extends JavaIsoVisitor<Integer> {
    /**
     * Maps each original to its copy, and each copy to itself, so feeding a copy back in returns
     * it unchanged instead of copying it again. Identity keys keep equal but distinct types apart.
     */
    private final Map<JavaType, JavaType> typeCopies = new IdentityHashMap<>();
    private final Map<JavaSourceSet, JavaSourceSet> sourceSetCopies = new IdentityHashMap<>();

    /**
     * Only the classpath is rewritten, through copyType, so its entries reuse the same copies as
     * types met elsewhere.
     */
    private final Function<JavaSourceSet, JavaSourceSet> sourceSetMapper = sourceSet ->
            sourceSet.withClasspath(ListUtils.map(sourceSet.getClasspath(),
                    (UnaryOperator<JavaType.FullyQualified>) this::copyType));

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer integer) {
        // Markers of any other kind are shared with the original tree, not copied.
        if (!(marker instanceof JavaSourceSet)) {
            return (M) marker;
        }

        // The mapper writes only to typeCopies, never to sourceSetCopies, so computing inside
        // computeIfAbsent does not modify the map it is computing for.
        return (M) sourceSetCopies.computeIfAbsent((JavaSourceSet) marker, sourceSetMapper);
    }

    @Override
    public @Nullable JavaType visitType(@Nullable JavaType javaType, Integer p) {
        // Every type slot the visitor walks, null included, is routed through copyType.
        return copyType(javaType);
    }

    private <T extends JavaType> @Nullable T copyType(@Nullable T original) {
        // Null, shallow classes, primitives and unknown types are returned as they are and never
        // cached.
        if (original == null ||
                original instanceof JavaType.ShallowClass ||
                original instanceof JavaType.Primitive ||
                original instanceof JavaType.Unknown) {
            return original;
        }

        //noinspection unchecked
        T type = (T) typeCopies.get(original);
        // On a miss the branch is chosen by the original's runtime kind, and each branch caches
        // its copy before returning it.
        if (type == null) {
            if (original instanceof JavaType.Array) {
                JavaType.Array a = (JavaType.Array) original;
                // The shell is cached before its element type is copied, so an element that leads
                // back here finds the shell instead of recursing without end.
                JavaType.Array copy = new JavaType.Array(null, null);
                typeCopies.put(original, copy);
                typeCopies.put(copy, copy);
                copy.unsafeSet(copyType(a.getElemType()));
                type = (T) copy;
            } else if (original instanceof JavaType.Class) {
                JavaType.Class c = (JavaType.Class) original;
                // Scalar facts go to the constructor, and every type-valued part is filled in by
                // unsafeSet after caching. For class A with method m whose declaring type is A,
                // copying m calls copyType(A). That call hits the cache and returns this copy, so
                // m's copy points at A's copy.
                JavaType.Class copy = new JavaType.Class(null, c.getFlagsBitMap(), c.getFullyQualifiedName(), c.getKind(),
                        null, null, null, null, null, null, null);
                typeCopies.put(original, copy);
                typeCopies.put(copy, copy);
                copy.unsafeSet(
                        copyTypes(c.getTypeParameters().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)),
                        copyType(c.getSupertype()),
                        copyType(c.getOwningClass()),
                        copyTypes(c.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)),
                        copyTypes(c.getInterfaces().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)),
                        copyTypes(c.getMembers().toArray(JavaType.EMPTY_VARIABLE_ARRAY)),
                        copyTypes(c.getMethods().toArray(JavaType.EMPTY_METHOD_ARRAY)));
                type = (T) copy;
            } else if (original instanceof JavaType.Annotation) {
                // An annotation is a value: a new one over the copied annotation type, with its
                // element values reused as they are.
                JavaType.Annotation a = (JavaType.Annotation) original;
                // Cached after construction, since its type is copied before the constructor runs.
                type = (T) new JavaType.Annotation(copyType(a.getType()), a.getValues());
                typeCopies.put(original, type);
                typeCopies.put(type, type);
            } else if (original instanceof JavaType.GenericTypeVariable) {
                JavaType.GenericTypeVariable g = (JavaType.GenericTypeVariable) original;
                // Name and variance are given to the constructor and again to unsafeSet; only the
                // bounds are copied.
                JavaType.GenericTypeVariable copy = new JavaType.GenericTypeVariable(null, g.getName(), g.getVariance(),
                        null);
                typeCopies.put(original, copy);
                typeCopies.put(copy, copy);
                copy.unsafeSet(g.getName(), g.getVariance(), copyTypes(g.getBounds().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)));
                type = (T) copy;
            } else if (original instanceof JavaType.Intersection) {
                JavaType.Intersection i = (JavaType.Intersection) original;
                JavaType.Intersection copy = new JavaType.Intersection(null);
                typeCopies.put(original, copy);
                typeCopies.put(copy, copy);
                copy.unsafeSet(copyTypes(i.getBounds().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)));
                type = (T) copy;
            } else if (original instanceof JavaType.Method) {
                JavaType.Method m = (JavaType.Method) original;
                // Parameter names and the default value are passed over from the original, not
                // copied.
                JavaType.Method copy = new JavaType.Method(null, m.getFlagsBitMap(), null, m.getName(), null, m.getParameterNames(), null,
                        null, null, m.getDefaultValue());
                typeCopies.put(original, copy);
                typeCopies.put(copy, copy);
                copy.unsafeSet(
                        copyType(m.getDeclaringType()),
                        copyType(m.getReturnType()),
                        copyTypes(m.getParameterTypes().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)),
                        copyTypes(m.getThrownExceptions().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)),
                        copyTypes(m.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)));
                type = (T) copy;
            } else if (original instanceof JavaType.MultiCatch) {
                JavaType.MultiCatch m = (JavaType.MultiCatch) original;
                JavaType.MultiCatch copy = new JavaType.MultiCatch(null);
                typeCopies.put(original, copy);
                typeCopies.put(copy, copy);
                copy.unsafeSet(copyTypes(m.getThrowableTypes().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)));
                type = (T) copy;
            } else if (original instanceof JavaType.Parameterized) {
                JavaType.Parameterized p = (JavaType.Parameterized) original;
                JavaType.Parameterized copy = new JavaType.Parameterized(null, null, null);
                typeCopies.put(original, copy);
                typeCopies.put(copy, copy);
                copy.unsafeSet(
                        copyType(p.getType()),
                        copyTypes(p.getTypeParameters().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)));
                type = (T) copy;
            } else if (original instanceof JavaType.Variable) {
                JavaType.Variable v = (JavaType.Variable) original;
                // The owner is copied like any other type, so a variable and its owning class end
                // up linked copy to copy.
                JavaType.Variable copy = new JavaType.Variable(null, v.getFlagsBitMap(), v.getName(), null, null, null);
                typeCopies.put(original, copy);
                typeCopies.put(copy, copy);
                copy.unsafeSet(
                        copyType(v.getOwner()),
                        copyType(v.getType()),
                        copyTypes(v.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)));
                type = (T) copy;
            }
        }
        return type;
    }

    /**
     * Overwrites the array in place and returns it. Callers pass arrays fresh from toArray, so the
     * original type's lists are left alone. An empty list yields the shared empty array of the
     * given kind, which the loop never writes to.
     */
    private <T extends JavaType> T[] copyTypes(T[] types) {
        for (int i = 0; i < types.length; i++) {
            types[i] = copyType(types[i]);
        }
        return types;
    }
}
