/*
 * Reads a JSON value as a java.nio Path through Paths.get on the default file system. It is paired
 * with PathSerializer in PathSerializationModule.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

final class PathDeserializer extends StdDeserializer<Path> {

    protected PathDeserializer() {
        super(Path.class);
    }

    public final Path deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return parsePath(p);
    }

    private static Path parsePath(JsonParser p) throws IOException {
        // For a JSON null or a non-scalar token this text is null, and Paths.get then fails.
        String json = p.getValueAsString();

        try {
            return Paths.get(json);
        } catch (Exception e) {
            throw new RuntimeException("Unable to deserialize path " + json, e);
        }

    }

}
