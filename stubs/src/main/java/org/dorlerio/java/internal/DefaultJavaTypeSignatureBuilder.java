// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.java.internal;

import org.dorlerio.java.tree.JavaType;

import java.util.List;
import java.util.StringJoiner;

/**
 * Writes a type as text. Classes are named, not expanded, and a type variable inside the bounds of
 * another is written by name only, so a signature ends even when the types form cycles.
 */
public class DefaultJavaTypeSignatureBuilder {
    public String signature(Object type) {
        return signature(type, false);
    }

    private String signature(Object type, boolean nested) {
        if (type instanceof JavaType.Annotation) {
            return "@" + signature(((JavaType.Annotation) type).getType(), nested);
        }
        if (type instanceof JavaType.Parameterized) {
            JavaType.Parameterized p = (JavaType.Parameterized) type;
            return p.getFullyQualifiedName() + "<" + join(p.getTypeParameters(), ", ", nested) + ">";
        }
        if (type instanceof JavaType.FullyQualified) {
            return ((JavaType.FullyQualified) type).getFullyQualifiedName();
        }
        if (type instanceof JavaType.Array) {
            return signature(((JavaType.Array) type).getElemType(), nested) + "[]";
        }
        if (type instanceof JavaType.GenericTypeVariable) {
            JavaType.GenericTypeVariable g = (JavaType.GenericTypeVariable) type;
            if (nested || g.getBounds().isEmpty()) {
                return "Generic{" + g.getName() + "}";
            }
            String relation = g.getVariance() == JavaType.GenericTypeVariable.Variance.CONTRAVARIANT ? " super " : " extends ";
            return "Generic{" + g.getName() + relation + join(g.getBounds(), " & ", true) + "}";
        }
        if (type instanceof JavaType.Method) {
            JavaType.Method m = (JavaType.Method) type;
            return signature(m.getDeclaringType(), true) + "{name=" + m.getName() + ",return=" +
                   signature(m.getReturnType(), true) + ",parameters=[" + join(m.getParameterTypes(), ",", true) + "]}";
        }
        if (type instanceof JavaType.Variable) {
            JavaType.Variable v = (JavaType.Variable) type;
            return signature(v.getOwner(), true) + "{name=" + v.getName() + ",type=" + signature(v.getType(), true) + "}";
        }
        if (type instanceof JavaType.MultiCatch) {
            return join(((JavaType.MultiCatch) type).getThrowableTypes(), " | ", nested);
        }
        if (type instanceof JavaType.Intersection) {
            return join(((JavaType.Intersection) type).getBounds(), " & ", nested);
        }
        if (type instanceof JavaType.Primitive) {
            return ((JavaType.Primitive) type).name().toLowerCase();
        }
        return String.valueOf(type);
    }

    private String join(List<? extends JavaType> types, String delimiter, boolean nested) {
        StringJoiner joined = new StringJoiner(delimiter);
        for (JavaType t : types) {
            joined.add(signature(t, nested));
        }
        return joined.toString();
    }
}
