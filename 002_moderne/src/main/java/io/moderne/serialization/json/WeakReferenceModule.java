/*
 * Registers a deserializer and a serializer for the raw WeakReference type, each built with this
 * module and that class.
 */
package io.moderne.serialization.json;

import com.fasterxml.jackson.databind.module.SimpleModule;

import java.lang.ref.WeakReference;

public final class WeakReferenceModule extends SimpleModule {

    public WeakReferenceModule() {
        addDeserializer(WeakReference.class, new WeakReferenceDeserializer(this, WeakReference.class));
        addSerializer(WeakReference.class, new WeakReferenceSerializer(this, WeakReference.class));
    }
}
