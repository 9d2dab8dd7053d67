package io.moderne.serialization.jackson;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.ContextualSerializer;
import com.fasterxml.jackson.databind.ser.ResolvableSerializer;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.databind.util.NameTransformer;

import java.io.IOException;

/**
 * Class that can be used to decorate actual serializers. Implements
 * {@link ContextualSerializer} and {@link ResolvableSerializer}, forwarding
 * serialization, resolution and contextualization to the delegate. When the
 * delegate is replaced by an unwrapping or contextual variant, a new instance
 * is created through {@link #withDelegate}.
 */
abstract class DelegatingSerializer<T> extends StdSerializer<T> implements ContextualSerializer, ResolvableSerializer {
    /**
     * Never reassigned in this class; a changed delegate always yields a new instance through
     * withDelegate.
     */
    private JsonSerializer<?> delegate;

    protected DelegatingSerializer(Class<T> t, JsonSerializer<?> delegate) {
        super(t);
        this.delegate = delegate;
    }

    /**
     * Must return a new instance of the concrete subclass wrapping newDelegate. Called whenever
     * unwrapping or contextualization produces a different delegate.
     */
    protected abstract DelegatingSerializer<T> withDelegate(JsonSerializer<?> newDelegate);

    @Override
    public JsonSerializer<T> unwrappingSerializer(NameTransformer name) {
        JsonSerializer<?> ser = delegate.unwrappingSerializer(name);
        // Important: only alter form if we are `unwrappingSerializer` ourselves
        if (ser == delegate) {
            return this;
        }
        return withDelegate(ser);
    }

    @Override
    public boolean isUnwrappingSerializer() {
        // The property writer asks this wrapper, not the delegate, whether to leave out the
        // property name; answering false would write a name before the unwrapped fields.
        return delegate.isUnwrappingSerializer();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void serialize(T value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        ((JsonSerializer<T>) delegate).serialize(value, gen, provider);
    }

    @Override
    public void resolve(SerializerProvider provider) throws JsonMappingException {
        // Delegates that need no resolution are left untouched; the wrapper itself has nothing to
        // resolve.
        if (delegate instanceof ResolvableSerializer) {
            ((ResolvableSerializer) delegate).resolve(provider);
        }
    }

    @Override
    public JsonSerializer<?> createContextual(SerializerProvider prov, BeanProperty property) throws JsonMappingException {
        // Returning this when the delegate is unchanged avoids allocating a new wrapper for every
        // property.
        JsonSerializer<?> ser = prov.handleSecondaryContextualization(delegate, property);
        if (ser == delegate) {
            return this;
        }
        return withDelegate(ser);
    }
}
