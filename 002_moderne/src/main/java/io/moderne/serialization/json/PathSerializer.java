/*
 * Writes each Path as its string with every backslash turned into a forward slash, so a Windows
 * path a\b is written as a/b.
 */
package io.moderne.serialization.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.nio.file.Path;

final class PathSerializer extends StdSerializer<Path> {

    protected PathSerializer() {
        super(Path.class);
    }

    @Override
    public void serialize(Path value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
        gen.writeString(value.toString().replace('\\', '/'));
    }
}
