package io.moderne.serialization.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Writes the referent in place of the reference, or null once it has been collected.
 */
@SuppressWarnings("rawtypes")
final class WeakReferenceSerializer extends StdSerializer<WeakReference> {
    WeakReferenceSerializer(WeakReferenceModule module, Class<WeakReference> type) {
        super(type);
    }

    @Override
    public void serialize(WeakReference value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        provider.defaultSerializeValue(value.get(), gen);
    }
}
