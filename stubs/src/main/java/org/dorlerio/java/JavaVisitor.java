// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.java;

import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.jspecify.annotations.Nullable;

/**
 * Walks Java trees and hands every type they carry to {@link #visitType}. A node is rebuilt only
 * when one of its children or types changed identity.
 */
public class JavaVisitor<P> extends TreeVisitor<J, P> {
    public J visitCompilationUnit(J.CompilationUnit cu, P p) {
        return cu.withClasses(ListUtils.map(cu.getClasses(), c -> (J.ClassDeclaration) visit(c, p)));
    }

    public J visitClassDeclaration(J.ClassDeclaration classDecl, P p) {
        return classDecl
                .withType((JavaType.FullyQualified) visitType(classDecl.getType(), p))
                .withBody(ListUtils.map(classDecl.getBody(), j -> visit(j, p)));
    }

    public J visitMethodInvocation(J.MethodInvocation method, P p) {
        return method.withMethodType((JavaType.Method) visitType(method.getMethodType(), p));
    }

    public J visitIdentifier(J.Identifier ident, P p) {
        return ident.withType(visitType(ident.getType(), p));
    }

    public @Nullable JavaType visitType(@Nullable JavaType javaType, P p) {
        return javaType;
    }
}
