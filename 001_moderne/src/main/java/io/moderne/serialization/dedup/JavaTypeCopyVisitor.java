/*
 * Deep-copies the JavaType graph reached from a tree's types and from the classpath of its
 * JavaSourceSet markers, so the tree ends up pointing at fresh type objects. visitType and the
 * classpath mapper both call copy, and copy shares one identity map, so a type reached from the
 * tree and from a classpath gets the same copy. Each copy starts as an empty shell that is
 * registered in the map before its referenced types are copied and set through unsafeSet. Because
 * of that order, a cyclic type graph ends at the registered shell instead of recursing forever.
 */
package io.moderne.serialization.dedup;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Function;

import org.dorlerio.internal.ListUtils;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.Marker;

/**
 * Replaces the types of a tree, and the classpath of its source sets, with copies,
 * creating one copy per original type instance.
 */
public final class JavaTypeCopyVisitor extends JavaIsoVisitor<Integer> {

    /**
     * Keyed by identity, not equals, so two equal but distinct input types each get their own
     * copy. Each copy is also stored as a key that maps to itself.
     */
    private final Map<JavaType, JavaType> copies = new IdentityHashMap<>();

    /**
     * Holds one rewritten marker per distinct JavaSourceSet instance, so a marker shared by many
     * trees is copied once.
     */
    private final Map<JavaSourceSet, JavaSourceSet> sourceSets = new IdentityHashMap<>();
    private final Function<JavaSourceSet, JavaSourceSet> sourceSetMapper =
            js -> js.withClasspath(ListUtils.map(js.getClasspath(), this::copy));

    @Override
    public <M extends Marker> M visitMarker(Marker marker, Integer p) {
        if (marker instanceof JavaSourceSet) {
            return (M) sourceSets.computeIfAbsent((JavaSourceSet) marker, sourceSetMapper);
        }
        return (M) marker;
    }

    /**
     * Every type the visitor reaches is replaced by its copy, and null stays null.
     */
    @Override
    @Nullable
    public JavaType visitType(@Nullable JavaType javaType, Integer ignored) {
        return copy(javaType);
    }

    /**
     * Null, ShallowClass, Primitive and Unknown come back unchanged, so those instances are shared
     * by the input and copied trees.
     */
    private <T extends JavaType> T copy(@Nullable T type) {
        if (type == null || type instanceof JavaType.ShallowClass ||
                type instanceof JavaType.Primitive ||
                type instanceof JavaType.Unknown) {
            return type;
        }

        // A hit is either the copy of a type seen before or, because copies map to themselves, a
        // copy passed in again, which is returned as it is instead of being copied a second time.
        JavaType result = copies.get(type);
        if (result == null) {
            if (type instanceof JavaType.Array) {
                JavaType.Array t = (JavaType.Array) type;
                // The shell is registered before its element type is copied, so a cycle that leads
                // back to this array finds the shell.
                result = new JavaType.Array(null, null);
                copies.put(type, result);
                copies.put(result, result);

                JavaType.Array a = (JavaType.Array) result;
                a.unsafeSet(copy(t.getElemType()));
            } else if (type instanceof JavaType.Class) {
                JavaType.Class t = (JavaType.Class) type;
                // Flags, name and kind are taken over directly, and every type-valued part stays
                // null until unsafeSet below.
                result = new JavaType.Class(null, t.getFlagsBitMap(), t.getFullyQualifiedName(), t.getKind(),
                        null, null, null, null, null, null, null);
                copies.put(type, result);
                copies.put(result, result);

                JavaType.Class c = (JavaType.Class) result;
                c.unsafeSet(
                        copyAll(t.getTypeParameters().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)),
                        copy(t.getSupertype()),
                        copy(t.getOwningClass()),
                        copyAll(t.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)),
                        copyAll(t.getInterfaces().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)),
                        copyAll(t.getMembers().toArray(JavaType.EMPTY_VARIABLE_ARRAY)),
                        copyAll(t.getMethods().toArray(JavaType.EMPTY_METHOD_ARRAY))
                );
            } else if (type instanceof JavaType.GenericTypeVariable) {
                JavaType.GenericTypeVariable t = (JavaType.GenericTypeVariable) type;
                result = new JavaType.GenericTypeVariable(null, t.getName(), t.getVariance(), null);
                copies.put(type, result);
                copies.put(result, result);

                JavaType.GenericTypeVariable gtv = (JavaType.GenericTypeVariable) result;
                gtv.unsafeSet(t.getName(), t.getVariance(), copyAll(t.getBounds().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)));
            } else if (type instanceof JavaType.Method) {
                JavaType.Method t = (JavaType.Method) type;
                // Parameter names and the default value are carried over as the same objects, and
                // only the type-valued parts are copied.
                result = new JavaType.Method(null, t.getFlagsBitMap(), null, t.getName(),
                        null, t.getParameterNames(), null, null, null, t.getDefaultValue());
                copies.put(type, result);
                copies.put(result, result);

                JavaType.Method m = (JavaType.Method) result;
                m.unsafeSet(
                        copy(t.getDeclaringType()),
                        copy(t.getReturnType()),
                        copyAll(t.getParameterTypes().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)),
                        copyAll(t.getThrownExceptions().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)),
                        copyAll(t.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY))
                );
            } else if (type instanceof JavaType.MultiCatch) {
                JavaType.MultiCatch t = (JavaType.MultiCatch) type;
                result = new JavaType.MultiCatch(null);
                copies.put(type, result);
                copies.put(result, result);

                JavaType.MultiCatch mc = (JavaType.MultiCatch) result;
                mc.unsafeSet(copyAll((t.getThrowableTypes().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY))));
            } else if (type instanceof JavaType.Parameterized) {
                JavaType.Parameterized t = (JavaType.Parameterized) type;
                result = new JavaType.Parameterized(null, null, null);
                copies.put(type, result);
                copies.put(result, result);

                JavaType.Parameterized p = (JavaType.Parameterized) result;
                p.unsafeSet(copy(t.getType()), copyAll(t.getTypeParameters().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY)));
            } else if (type instanceof JavaType.Variable) {
                JavaType.Variable t = (JavaType.Variable) type;
                // Registration comes first because copying a class copies its members, and a
                // member's owner can lead back to that class, which must already be in the map.
                result = new JavaType.Variable(null, t.getFlagsBitMap(), t.getName(), null, null, null);
                copies.put(type, result);
                copies.put(result, result);

                JavaType.Variable v = (JavaType.Variable) result;
                v.unsafeSet(copy(t.getOwner()), copy(t.getType()), copyAll(t.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY)));
            }
        }
        return (T) result;
    }

    /**
     * Overwrites the array in place and returns it. For an empty list, toArray returns the shared
     * empty constant itself, which is left untouched because the loop never runs.
     */
    private <T extends JavaType> T[] copyAll(T[] ts) {
        for (int i = 0; i < ts.length; i++) {
            ts[i] = copy(ts[i]);
        }
        return ts;
    }
}
