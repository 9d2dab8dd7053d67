package io.moderne.serialization.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class LenientProblemHandler extends DeserializationProblemHandler {
    private final TolerantDeserializationModule module;

    /**
     * All other unexpected tokens fall back to the default handling, which leaves the failure in
     * place.
     */
    @Override
    public Object handleUnexpectedToken(DeserializationContext ctxt, JavaType targetType,
                                        JsonToken t, JsonParser p,
                                        String failureMsg)
            throws IOException {
        // A boolean where a collection is expected is read as null
        if (targetType instanceof CollectionType && (t == JsonToken.VALUE_FALSE || t == JsonToken.VALUE_TRUE)) {
            return null;
        }
        return super.handleUnexpectedToken(ctxt, targetType, t, p, failureMsg);
    }

    /**
     * Returning null is taken as the value, so an uninstantiable value does not fail the enclosing
     * source file.
     */
    @Override
    public Object handleMissingInstantiator(DeserializationContext ctxt, Class<?> instClass,
                                            ValueInstantiator valueInsta, JsonParser p,
                                            String msg) throws IOException {
        // Values of classes that cannot be instantiated are read as null. Their content is skipped,
        // whether the parser stands on the object's start or already on its first field name.
        while (p.hasToken(JsonToken.FIELD_NAME)) {
            p.nextToken();
            p.skipChildren();
            p.nextToken();
        }
        p.skipChildren();
        return null;
    }
}
