package io.moderne.serialization.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Reads the referent with the type the property declares for it and wraps it in a new reference.
 */
@SuppressWarnings("rawtypes")
final class WeakReferenceDeserializer extends StdDeserializer<WeakReference> implements ContextualDeserializer {
    private final WeakReferenceModule module;
    private final JavaType referentType;

    WeakReferenceDeserializer(WeakReferenceModule module, Class<WeakReference> type) {
        this(module, (JavaType) null);
    }

    private WeakReferenceDeserializer(WeakReferenceModule module, JavaType referentType) {
        super(WeakReference.class);
        this.module = module;
        this.referentType = referentType;
    }

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
        JavaType type = property == null ? ctxt.getContextualType() : property.getType();
        JavaType referent = type == null ? null : type.containedType(0);
        return new WeakReferenceDeserializer(module, referent == null ? ctxt.constructType(Object.class) : referent);
    }

    @Override
    public WeakReference deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        JavaType type = referentType == null ? ctxt.constructType(Object.class) : referentType;
        return new WeakReference<>(ctxt.readValue(p, type));
    }
}
