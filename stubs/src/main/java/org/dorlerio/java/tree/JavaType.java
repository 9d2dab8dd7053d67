// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.java.tree;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The type attribution of Java trees.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@c")
public interface JavaType {
    interface FullyQualified extends JavaType {
        String getFullyQualifiedName();
    }

    class Class implements FullyQualified {
        private final String fullyQualifiedName;

        public Class(String fullyQualifiedName) {
            this.fullyQualifiedName = fullyQualifiedName;
        }

        @Override
        public String getFullyQualifiedName() {
            return fullyQualifiedName;
        }

        @Override
        public String toString() {
            return fullyQualifiedName;
        }
    }

    /**
     * A class known only by its name.
     */
    class ShallowClass extends Class {
        public ShallowClass(String fullyQualifiedName) {
            super(fullyQualifiedName);
        }
    }

    class Annotation implements FullyQualified {
        private final FullyQualified type;

        public Annotation(FullyQualified type) {
            this.type = type;
        }

        public FullyQualified getType() {
            return type;
        }

        @Override
        public String getFullyQualifiedName() {
            return type.getFullyQualifiedName();
        }
    }
}
