/*
 * Registers PathSerializer and a non-storing PathDeserializer, which Jackson makes contextual per
 * property.
 */
package io.moderne.serialization.json;

import com.fasterxml.jackson.databind.module.SimpleModule;

import java.nio.file.Path;

public final class PathModule extends SimpleModule {

    public PathModule() {
        addSerializer(new PathSerializer());
        addDeserializer(Path.class, new PathDeserializer(false));
    }
}
