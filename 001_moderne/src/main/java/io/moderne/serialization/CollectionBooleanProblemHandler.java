/*
 * Lets Jackson deserialization go on past two kinds of mismatch that would otherwise fail. A JSON
 * true or false found where a collection is expected becomes null, and so does a type that has no
 * usable instantiator.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.deser.ValueInstantiator;
import com.fasterxml.jackson.databind.type.CollectionType;

import java.io.IOException;

final class CollectionBooleanProblemHandler extends DeserializationProblemHandler {
    CollectionBooleanProblemHandler(final LstFlagModule lstFlagModule) {}

    @Override
    public final Object handleUnexpectedToken(DeserializationContext ctxt, JavaType targetType, JsonToken t, JsonParser p, String failureMsg) throws IOException {
        // Only boolean tokens aimed at a collection are absorbed. Any other unexpected token goes
        // to the default handling, which reports the problem.
        if (targetType instanceof CollectionType && (t == JsonToken.VALUE_FALSE || t == JsonToken.VALUE_TRUE)) {
            return null;
        }
        return super.handleUnexpectedToken(ctxt, targetType, t, p, failureMsg);
    }

    /**
     * Returning null here gives Jackson null as the instance to use, instead of raising an error
     * for a type it cannot construct.
     */
    public final Object handleMissingInstantiator(DeserializationContext ctxt, Class<?> instClass, ValueInstantiator valueInsta, JsonParser p, String msg) {
        return null;
    }
}
