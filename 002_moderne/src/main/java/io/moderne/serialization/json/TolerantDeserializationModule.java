/*
 * When registered, installs a LenientProblemHandler built with this module, after SimpleModule's
 * own setup.
 */
package io.moderne.serialization.json;

import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.module.SimpleModule;

public final class TolerantDeserializationModule extends SimpleModule {
    @Override
    public void setupModule(Module.SetupContext context) {
        super.setupModule(context);
        context.addDeserializationProblemHandler(new LenientProblemHandler(this));
    }
}
