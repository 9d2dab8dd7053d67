package io.moderne.serialization.jackson;

import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector;
import com.fasterxml.jackson.databind.introspect.PotentialCreator;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.List;

/**
 * Annotation introspector that overrides only default-creator selection; every other hook keeps
 * the no-op behaviour of its parent.
 */
final class DefaultCreatorIntrospector extends NopAnnotationIntrospector {

    DefaultCreatorIntrospector() {
    }

    /**
     * Identify the default creator for the given class which has the most parameters, considering only
     * public constructors whose first parameter has its name present.
     *
     * @param config            serialization configuration
     * @param valueClass        class of the POJO
     * @param constructors      all of class' declared constructors
     * @param factoryMethods    not used in default implementation
     * @return  null if no default creator found, otherwise highest param creator
     */
    @Override
    public final PotentialCreator findDefaultCreator(
            MapperConfig<?> config,
            AnnotatedClass valueClass,
            List<PotentialCreator> constructors,
            List<PotentialCreator> factoryMethods) {
        PotentialCreator defaultConstructor = null;
        int maxParams = 0;
        // A constructor replaces the current pick only when it has strictly more parameters, so
        // among ties the first one listed wins. For example, of two 3-argument constructors the
        // earlier one is kept.
        for (PotentialCreator pc : constructors) {
            Constructor<?> ct = (Constructor<?>) pc.creator().getAnnotated();
            int mods = ct.getModifiers();
            if (!Modifier.isPublic(mods)) {
                continue;
            }
            Parameter[] params = ct.getParameters();
            int cnt = params.length;
            // cnt > 0 rules out the no-arg constructor, so a class with only that constructor gets
            // null.
            if (cnt > maxParams && cnt > 0) {
                Parameter p = params[0];
                // Names are present only when the class was compiled with -parameters; only the
                // first parameter is checked.
                if (p.isNamePresent()) {
                    defaultConstructor = pc;
                    maxParams = cnt;
                }
            }
        }
        return defaultConstructor;
    }
}
