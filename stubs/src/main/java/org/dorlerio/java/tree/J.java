// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.java.tree;

import com.fasterxml.jackson.annotation.JsonCreator;
import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.With;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.JavaVisitor;
import org.dorlerio.marker.Markers;
import org.jspecify.annotations.Nullable;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A Java tree. The stand-in keeps only the nodes that carry types: a compilation unit holds class
 * declarations, whose bodies hold method invocations and identifiers (and nested classes).
 */
public interface J extends Tree {
    @SuppressWarnings("unchecked")
    @Override
    default <R extends Tree, P> R accept(TreeVisitor<R, P> v, P p) {
        return v instanceof JavaVisitor ? (R) acceptJava((JavaVisitor<P>) v, p) : v.defaultValue(this, p);
    }

    default <P> @Nullable J acceptJava(JavaVisitor<P> v, P p) {
        return v.defaultValue(this, p);
    }

    @Value
    @With
    @AllArgsConstructor(onConstructor_ = @JsonCreator)
    class CompilationUnit implements J, SourceFile {
        UUID id;
        Path sourcePath;
        Markers markers;
        List<ClassDeclaration> classes;

        public CompilationUnit(UUID id, Path sourcePath, Markers markers) {
            this(id, sourcePath, markers, Collections.emptyList());
        }

        @Override
        public <P> J acceptJava(JavaVisitor<P> v, P p) {
            return v.visitCompilationUnit(this, p);
        }

        /**
         * Counts this unit, its markers and every node below it that the predicate accepts.
         */
        @Override
        public long getWeight(Predicate<Object> uniqueIdentity) {
            long weight = SourceFile.super.getWeight(uniqueIdentity);
            for (ClassDeclaration c : classes) {
                weight += c.weight(uniqueIdentity);
            }
            return weight;
        }
    }

    @Value
    @With
    class ClassDeclaration implements J {
        UUID id;
        Markers markers;
        JavaType.@Nullable FullyQualified type;
        List<J> body;

        @Override
        public <P> J acceptJava(JavaVisitor<P> v, P p) {
            return v.visitClassDeclaration(this, p);
        }

        long weight(Predicate<Object> uniqueIdentity) {
            long weight = uniqueIdentity.test(this) ? 1 : 0;
            for (J j : body) {
                weight += j instanceof ClassDeclaration ? ((ClassDeclaration) j).weight(uniqueIdentity) :
                        uniqueIdentity.test(j) ? 1 : 0;
            }
            return weight;
        }
    }

    @Value
    @With
    class MethodInvocation implements J {
        UUID id;
        Markers markers;
        String name;
        JavaType.@Nullable Method methodType;

        @Override
        public <P> J acceptJava(JavaVisitor<P> v, P p) {
            return v.visitMethodInvocation(this, p);
        }
    }

    @Value
    @With
    class Identifier implements J {
        UUID id;
        Markers markers;
        String simpleName;
        @Nullable JavaType type;

        @Override
        public <P> J acceptJava(JavaVisitor<P> v, P p) {
            return v.visitIdentifier(this, p);
        }
    }
}
