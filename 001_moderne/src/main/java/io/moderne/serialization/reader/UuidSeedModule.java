package io.moderne.serialization.reader;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.deser.std.UUIDDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanPropertyWriter;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tree ids are not needed to rebuild a tree, so they can be left out of an LST. Ids missing on
 * read are supplied from a counter that starts at the seed, so the same LST reads back with the
 * same ids.
 */
public class UuidSeedModule extends SimpleModule {
    private final AtomicLong nextUuid;

    public UuidSeedModule(boolean omitUuidOnSerialization, long uuidSeed) {
        this.nextUuid = new AtomicLong(uuidSeed);
        addDeserializer(UUID.class, new SeededUuidDeserializer());
        if (omitUuidOnSerialization) {
            setSerializerModifier(new BeanSerializerModifier() {
                @Override
                public List<BeanPropertyWriter> changeProperties(SerializationConfig config, BeanDescription beanDesc,
                                                                 List<BeanPropertyWriter> beanProperties) {
                    beanProperties.removeIf(property -> UUID.class.equals(property.getType().getRawClass()));
                    return beanProperties;
                }
            });
        }
    }

    /**
     * The low bits of the next id to be supplied.
     */
    public long getNextUUID() {
        return nextUuid.get();
    }

    /**
     * Reads ids that are there as Jackson does, in text or binary form.
     */
    private class SeededUuidDeserializer extends UUIDDeserializer {
        @Override
        public UUID getNullValue(DeserializationContext ctxt) {
            return new UUID(0, nextUuid.getAndIncrement());
        }

        @Override
        public Object getAbsentValue(DeserializationContext ctxt) {
            return getNullValue(ctxt);
        }
    }
}
