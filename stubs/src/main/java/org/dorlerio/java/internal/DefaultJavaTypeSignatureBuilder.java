// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.java.internal;

import org.dorlerio.java.tree.JavaType;

public class DefaultJavaTypeSignatureBuilder {
    public String signature(Object type) {
        if (type instanceof JavaType.Annotation) {
            return "@" + signature(((JavaType.Annotation) type).getType());
        }
        if (type instanceof JavaType.FullyQualified) {
            return ((JavaType.FullyQualified) type).getFullyQualifiedName();
        }
        return String.valueOf(type);
    }
}
