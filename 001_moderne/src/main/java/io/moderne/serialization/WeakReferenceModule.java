/*
 * Registers a serializer and a deserializer for WeakReference in a single Jackson module. Any
 * mapper given this module can then write and read values held in weak references.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.databind.module.SimpleModule;

import java.lang.ref.WeakReference;

final class WeakReferenceModule extends SimpleModule {
    public WeakReferenceModule() {
        this.addDeserializer(WeakReference.class, new WeakReferenceDeserializer(this, WeakReference.class));
        this.addSerializer(WeakReference.class, new WeakReferenceSerializer(this, WeakReference.class));
    }
}
