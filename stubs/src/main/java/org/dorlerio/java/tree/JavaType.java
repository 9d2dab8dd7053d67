// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.java.tree;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import lombok.AccessLevel;
import lombok.NoArgsConstructor;
import lombok.Value;
import org.dorlerio.java.internal.DefaultJavaTypeSignatureBuilder;
import org.jspecify.annotations.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The type attribution of Java trees. Types may form cycles (a class lists its methods, each method
 * names the class as its declaring type), so referenced types can be filled in after construction
 * with {@code unsafeSet}, and a written graph keeps its shared instances by object id. Reading
 * builds these kinds with their private no-argument constructors and then sets their fields, so a
 * reference back to a type still being read resolves. A type's {@code toString} is its signature;
 * lists that were never set read as empty.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@c")
@JsonIdentityInfo(generator = ObjectIdGenerators.IntSequenceGenerator.class, property = "@ref")
public interface JavaType {
    JavaType[] EMPTY_JAVA_TYPE_ARRAY = new JavaType[0];
    FullyQualified[] EMPTY_FULLY_QUALIFIED_ARRAY = new FullyQualified[0];
    Variable[] EMPTY_VARIABLE_ARRAY = new Variable[0];
    Method[] EMPTY_METHOD_ARRAY = new Method[0];

    static <T> List<T> list(@Nullable List<T> ls) {
        return ls == null ? Collections.emptyList() : ls;
    }

    static <T> @Nullable List<T> list(T @Nullable [] ts) {
        return ts == null ? null : Arrays.asList(ts);
    }

    static String signature(JavaType type) {
        return new DefaultJavaTypeSignatureBuilder().signature(type);
    }

    interface FullyQualified extends JavaType {
        String getFullyQualifiedName();
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    class Class implements FullyQualified {
        public enum Kind {Class, Enum, Interface, Annotation, Record}

        @Nullable Integer managedReference;
        long flagsBitMap;
        String fullyQualifiedName;
        Kind kind;
        @Nullable List<JavaType> typeParameters;
        @Nullable FullyQualified supertype;
        @Nullable FullyQualified owningClass;
        @Nullable List<FullyQualified> annotations;
        @Nullable List<FullyQualified> interfaces;
        @Nullable List<Variable> members;
        @Nullable List<Method> methods;

        @JsonCreator(mode = JsonCreator.Mode.DISABLED)
        public Class(@Nullable Integer managedReference, long flagsBitMap, String fullyQualifiedName, Kind kind,
                     @Nullable List<JavaType> typeParameters, @Nullable FullyQualified supertype,
                     @Nullable FullyQualified owningClass, @Nullable List<FullyQualified> annotations,
                     @Nullable List<FullyQualified> interfaces, @Nullable List<Variable> members,
                     @Nullable List<Method> methods) {
            this.managedReference = managedReference;
            this.flagsBitMap = flagsBitMap;
            this.fullyQualifiedName = fullyQualifiedName;
            this.kind = kind;
            this.typeParameters = typeParameters;
            this.supertype = supertype;
            this.owningClass = owningClass;
            this.annotations = annotations;
            this.interfaces = interfaces;
            this.members = members;
            this.methods = methods;
        }

        public void unsafeSet(JavaType @Nullable [] typeParameters, @Nullable FullyQualified supertype,
                              @Nullable FullyQualified owningClass, FullyQualified @Nullable [] annotations,
                              FullyQualified @Nullable [] interfaces, Variable @Nullable [] members,
                              Method @Nullable [] methods) {
            this.typeParameters = list(typeParameters);
            this.supertype = supertype;
            this.owningClass = owningClass;
            this.annotations = list(annotations);
            this.interfaces = list(interfaces);
            this.members = list(members);
            this.methods = list(methods);
        }

        public long getFlagsBitMap() {
            return flagsBitMap;
        }

        @Override
        public String getFullyQualifiedName() {
            return fullyQualifiedName;
        }

        public Kind getKind() {
            return kind;
        }

        public List<JavaType> getTypeParameters() {
            return list(typeParameters);
        }

        public @Nullable FullyQualified getSupertype() {
            return supertype;
        }

        public @Nullable FullyQualified getOwningClass() {
            return owningClass;
        }

        public List<FullyQualified> getAnnotations() {
            return list(annotations);
        }

        public List<FullyQualified> getInterfaces() {
            return list(interfaces);
        }

        public List<Variable> getMembers() {
            return list(members);
        }

        public List<Method> getMethods() {
            return list(methods);
        }

        @Override
        public String toString() {
            return signature(this);
        }
    }

    /**
     * A class known only by its name (and whatever members it was given).
     */
    class ShallowClass extends Class {
        private ShallowClass() {
        }

        @JsonCreator(mode = JsonCreator.Mode.DISABLED)
        public ShallowClass(@Nullable Integer managedReference, long flagsBitMap, String fullyQualifiedName, Kind kind,
                            @Nullable List<JavaType> typeParameters, @Nullable FullyQualified supertype,
                            @Nullable FullyQualified owningClass, @Nullable List<FullyQualified> annotations,
                            @Nullable List<FullyQualified> interfaces, @Nullable List<Variable> members,
                            @Nullable List<Method> methods) {
            super(managedReference, flagsBitMap, fullyQualifiedName, kind, typeParameters, supertype, owningClass,
                    annotations, interfaces, members, methods);
        }
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    class Parameterized implements FullyQualified {
        @Nullable Integer managedReference;
        @Nullable FullyQualified type;
        @Nullable List<JavaType> typeParameters;

        @JsonCreator(mode = JsonCreator.Mode.DISABLED)
        public Parameterized(@Nullable Integer managedReference, @Nullable FullyQualified type,
                             @Nullable List<JavaType> typeParameters) {
            this.managedReference = managedReference;
            this.type = type;
            this.typeParameters = typeParameters;
        }

        public void unsafeSet(@Nullable FullyQualified type, JavaType @Nullable [] typeParameters) {
            this.type = type;
            this.typeParameters = list(typeParameters);
        }

        public @Nullable FullyQualified getType() {
            return type;
        }

        public List<JavaType> getTypeParameters() {
            return list(typeParameters);
        }

        @Override
        public String getFullyQualifiedName() {
            return type == null ? "" : type.getFullyQualifiedName();
        }

        @Override
        public String toString() {
            return signature(this);
        }
    }

    /**
     * Type-use annotations on arrays are not modelled by this stand-in, so an array has none.
     */
    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    class Array implements JavaType {
        @Nullable Integer managedReference;
        @Nullable JavaType elemType;

        @JsonCreator(mode = JsonCreator.Mode.DISABLED)
        public Array(@Nullable Integer managedReference, @Nullable JavaType elemType) {
            this.managedReference = managedReference;
            this.elemType = elemType;
        }

        public void unsafeSet(@Nullable JavaType elemType) {
            this.elemType = elemType;
        }

        public @Nullable JavaType getElemType() {
            return elemType;
        }

        public List<FullyQualified> getAnnotations() {
            return Collections.emptyList();
        }

        @Override
        public String toString() {
            return signature(this);
        }
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    class GenericTypeVariable implements JavaType {
        public enum Variance {COVARIANT, CONTRAVARIANT, INVARIANT}

        @Nullable Integer managedReference;
        String name;
        Variance variance;
        @Nullable List<JavaType> bounds;

        @JsonCreator(mode = JsonCreator.Mode.DISABLED)
        public GenericTypeVariable(@Nullable Integer managedReference, String name, Variance variance,
                                   @Nullable List<JavaType> bounds) {
            this.managedReference = managedReference;
            this.name = name;
            this.variance = variance;
            this.bounds = bounds;
        }

        public void unsafeSet(String name, Variance variance, JavaType @Nullable [] bounds) {
            this.name = name;
            this.variance = variance;
            this.bounds = list(bounds);
        }

        public String getName() {
            return name;
        }

        public Variance getVariance() {
            return variance;
        }

        public List<JavaType> getBounds() {
            return list(bounds);
        }

        @Override
        public String toString() {
            return signature(this);
        }
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    class Method implements JavaType {
        @Nullable Integer managedReference;
        long flagsBitMap;
        @Nullable FullyQualified declaringType;
        String name;
        @Nullable JavaType returnType;
        @Nullable List<String> parameterNames;
        @Nullable List<JavaType> parameterTypes;
        @Nullable List<FullyQualified> thrownExceptions;
        @Nullable List<FullyQualified> annotations;
        @Nullable List<String> defaultValue;

        @JsonCreator(mode = JsonCreator.Mode.DISABLED)
        public Method(@Nullable Integer managedReference, long flagsBitMap, @Nullable FullyQualified declaringType,
                      String name, @Nullable JavaType returnType, @Nullable List<String> parameterNames,
                      @Nullable List<JavaType> parameterTypes, @Nullable List<FullyQualified> thrownExceptions,
                      @Nullable List<FullyQualified> annotations, @Nullable List<String> defaultValue) {
            this.managedReference = managedReference;
            this.flagsBitMap = flagsBitMap;
            this.declaringType = declaringType;
            this.name = name;
            this.returnType = returnType;
            this.parameterNames = parameterNames;
            this.parameterTypes = parameterTypes;
            this.thrownExceptions = thrownExceptions;
            this.annotations = annotations;
            this.defaultValue = defaultValue;
        }

        public void unsafeSet(@Nullable FullyQualified declaringType, @Nullable JavaType returnType,
                              JavaType @Nullable [] parameterTypes, FullyQualified @Nullable [] thrownExceptions,
                              FullyQualified @Nullable [] annotations) {
            this.declaringType = declaringType;
            this.returnType = returnType;
            this.parameterTypes = list(parameterTypes);
            this.thrownExceptions = list(thrownExceptions);
            this.annotations = list(annotations);
        }

        public long getFlagsBitMap() {
            return flagsBitMap;
        }

        public @Nullable FullyQualified getDeclaringType() {
            return declaringType;
        }

        public String getName() {
            return name;
        }

        public @Nullable JavaType getReturnType() {
            return returnType;
        }

        public List<String> getParameterNames() {
            return list(parameterNames);
        }

        public List<JavaType> getParameterTypes() {
            return list(parameterTypes);
        }

        public List<FullyQualified> getThrownExceptions() {
            return list(thrownExceptions);
        }

        public List<FullyQualified> getAnnotations() {
            return list(annotations);
        }

        public @Nullable List<String> getDefaultValue() {
            return defaultValue;
        }

        @Override
        public String toString() {
            return signature(this);
        }
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    class Variable implements JavaType {
        @Nullable Integer managedReference;
        long flagsBitMap;
        String name;
        @Nullable JavaType owner;
        @Nullable JavaType type;
        @Nullable List<FullyQualified> annotations;

        @JsonCreator(mode = JsonCreator.Mode.DISABLED)
        public Variable(@Nullable Integer managedReference, long flagsBitMap, String name, @Nullable JavaType owner,
                        @Nullable JavaType type, @Nullable List<FullyQualified> annotations) {
            this.managedReference = managedReference;
            this.flagsBitMap = flagsBitMap;
            this.name = name;
            this.owner = owner;
            this.type = type;
            this.annotations = annotations;
        }

        public void unsafeSet(@Nullable JavaType owner, @Nullable JavaType type, FullyQualified @Nullable [] annotations) {
            this.owner = owner;
            this.type = type;
            this.annotations = list(annotations);
        }

        public long getFlagsBitMap() {
            return flagsBitMap;
        }

        public String getName() {
            return name;
        }

        public @Nullable JavaType getOwner() {
            return owner;
        }

        public @Nullable JavaType getType() {
            return type;
        }

        public List<FullyQualified> getAnnotations() {
            return list(annotations);
        }

        @Override
        public String toString() {
            return signature(this);
        }
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    class MultiCatch implements JavaType {
        @Nullable List<JavaType> throwableTypes;

        @JsonCreator(mode = JsonCreator.Mode.DISABLED)
        public MultiCatch(@Nullable List<JavaType> throwableTypes) {
            this.throwableTypes = throwableTypes;
        }

        public void unsafeSet(JavaType @Nullable [] throwableTypes) {
            this.throwableTypes = list(throwableTypes);
        }

        public List<JavaType> getThrowableTypes() {
            return list(throwableTypes);
        }

        @Override
        public String toString() {
            return signature(this);
        }
    }

    @NoArgsConstructor(access = AccessLevel.PRIVATE)
    class Intersection implements JavaType {
        @Nullable List<JavaType> bounds;

        @JsonCreator(mode = JsonCreator.Mode.DISABLED)
        public Intersection(@Nullable List<JavaType> bounds) {
            this.bounds = bounds;
        }

        public void unsafeSet(JavaType @Nullable [] bounds) {
            this.bounds = list(bounds);
        }

        public List<JavaType> getBounds() {
            return list(bounds);
        }

        @Override
        public String toString() {
            return signature(this);
        }
    }

    /**
     * A use of an annotation: its type and the values of its elements.
     */
    class Annotation implements FullyQualified {
        FullyQualified type;
        @Nullable List<ElementValue> values;

        public Annotation(FullyQualified type, @Nullable List<ElementValue> values) {
            this.type = type;
            this.values = values;
        }

        public FullyQualified getType() {
            return type;
        }

        public List<ElementValue> getValues() {
            return list(values);
        }

        @Override
        public String getFullyQualifiedName() {
            return type.getFullyQualifiedName();
        }

        @Override
        public String toString() {
            return signature(this);
        }

        @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@c")
        public interface ElementValue {
            @Nullable JavaType getElement();
        }

        @Value
        public static class SingleElementValue implements ElementValue {
            @Nullable JavaType element;
            @Nullable Object constantValue;
            @Nullable JavaType referenceValue;
        }

        @Value
        public static class ArrayElementValue implements ElementValue {
            @Nullable JavaType element;
            Object @Nullable [] constantValues;
            JavaType @Nullable [] referenceValues;
        }
    }

    enum Primitive implements JavaType {
        Boolean, Byte, Char, Double, Float, Int, Long, Short, String, Void, None, Null
    }

    class Unknown implements JavaType {
        @Override
        public String toString() {
            return "{undefined}";
        }
    }
}
