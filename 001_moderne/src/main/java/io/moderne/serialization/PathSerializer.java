/*
 * Writes a Path as a JSON string of its toString form, which uses the file system's separator.
 * PathDeserializer parses that text back into a Path.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.nio.file.Path;

final class PathSerializer extends StdSerializer<Path> {

    protected PathSerializer() {
        super(Path.class);
    }

    public final void serialize(Path value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeString(value.toString());
    }

}
