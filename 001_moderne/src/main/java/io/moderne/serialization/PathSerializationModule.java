/*
 * Bundles the Path serializer and deserializer in one Jackson module, so paths written out as text
 * read back as Path objects.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.databind.module.SimpleModule;

import java.nio.file.Path;

final class PathSerializationModule extends SimpleModule {
    public PathSerializationModule() {
        this.addSerializer(new PathSerializer());
        this.addDeserializer(Path.class, new PathDeserializer());
    }
}
