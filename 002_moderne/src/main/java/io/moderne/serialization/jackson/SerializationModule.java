/*
 * A Jackson module that performs the standard SimpleModule setup, then inserts a
 * DefaultCreatorIntrospector ahead of the annotation introspectors already present.
 */
package io.moderne.serialization.jackson;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;

public final class SerializationModule extends SimpleModule {
    @Override
    public void setupModule(Module.SetupContext context) {
        super.setupModule(context);
        context.insertAnnotationIntrospector(new DefaultCreatorIntrospector());
    }
}
