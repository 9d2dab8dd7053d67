// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.java;

import org.dorlerio.internal.ListUtils;
import org.dorlerio.java.tree.JavaType;
import org.jspecify.annotations.Nullable;

/**
 * Visits the types a type refers to, through {@link #visit}, and writes the results back into the
 * same instance with {@code unsafeSet}: the type is changed in place and returned. An annotation is
 * rebuilt instead, when its type or one of its element values changed.
 */
public class UnsafeJavaTypeVisitor<P> {
    public @Nullable JavaType visit(@Nullable JavaType javaType, P p) {
        if (javaType instanceof JavaType.Class) {
            JavaType.Class c = (JavaType.Class) javaType;
            c.unsafeSet(
                    all(c.getTypeParameters().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY), p),
                    (JavaType.FullyQualified) visit(c.getSupertype(), p),
                    (JavaType.FullyQualified) visit(c.getOwningClass(), p),
                    all(c.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY), p),
                    all(c.getInterfaces().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY), p),
                    all(c.getMembers().toArray(JavaType.EMPTY_VARIABLE_ARRAY), p),
                    all(c.getMethods().toArray(JavaType.EMPTY_METHOD_ARRAY), p));
        } else if (javaType instanceof JavaType.Parameterized) {
            JavaType.Parameterized pt = (JavaType.Parameterized) javaType;
            pt.unsafeSet((JavaType.FullyQualified) visit(pt.getType(), p),
                    all(pt.getTypeParameters().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY), p));
        } else if (javaType instanceof JavaType.Array) {
            JavaType.Array a = (JavaType.Array) javaType;
            a.unsafeSet(visit(a.getElemType(), p));
        } else if (javaType instanceof JavaType.GenericTypeVariable) {
            JavaType.GenericTypeVariable g = (JavaType.GenericTypeVariable) javaType;
            g.unsafeSet(g.getName(), g.getVariance(), all(g.getBounds().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY), p));
        } else if (javaType instanceof JavaType.Method) {
            JavaType.Method m = (JavaType.Method) javaType;
            m.unsafeSet(
                    (JavaType.FullyQualified) visit(m.getDeclaringType(), p),
                    visit(m.getReturnType(), p),
                    all(m.getParameterTypes().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY), p),
                    all(m.getThrownExceptions().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY), p),
                    all(m.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY), p));
        } else if (javaType instanceof JavaType.Variable) {
            JavaType.Variable v = (JavaType.Variable) javaType;
            v.unsafeSet(visit(v.getOwner(), p), visit(v.getType(), p),
                    all(v.getAnnotations().toArray(JavaType.EMPTY_FULLY_QUALIFIED_ARRAY), p));
        } else if (javaType instanceof JavaType.MultiCatch) {
            JavaType.MultiCatch mc = (JavaType.MultiCatch) javaType;
            mc.unsafeSet(all(mc.getThrowableTypes().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY), p));
        } else if (javaType instanceof JavaType.Intersection) {
            JavaType.Intersection i = (JavaType.Intersection) javaType;
            i.unsafeSet(all(i.getBounds().toArray(JavaType.EMPTY_JAVA_TYPE_ARRAY), p));
        } else if (javaType instanceof JavaType.Annotation) {
            JavaType.Annotation a = (JavaType.Annotation) javaType;
            JavaType.FullyQualified type = (JavaType.FullyQualified) visit(a.getType(), p);
            java.util.List<JavaType.Annotation.ElementValue> values = ListUtils.map(a.getValues(), ev -> visitAnnotationElementValue(ev, p));
            if (type != a.getType() || values != a.getValues()) {
                return new JavaType.Annotation(type, values);
            }
        }
        return javaType;
    }

    /**
     * Element values are left as they are; a subclass that rewrites them overrides this.
     */
    public JavaType.Annotation.ElementValue visitAnnotationElementValue(JavaType.Annotation.ElementValue ev, P p) {
        return ev;
    }

    @SuppressWarnings("unchecked")
    private <T extends JavaType> T[] all(T[] types, P p) {
        for (int i = 0; i < types.length; i++) {
            types[i] = (T) visit(types[i], p);
        }
        return types;
    }
}
