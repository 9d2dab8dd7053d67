/*
 * Jackson calls this for type ids it cannot resolve during deserialization. The id
 * "org.dorlerio.ParseError" resolves to ParseError. Any id containing "CopyBook" is built as a
 * canonical type name with that part spelled "Copybook". All other ids go to the superclass's
 * default handling.
 */
package io.moderne.serialization.reader;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.deser.DeserializationProblemHandler;
import com.fasterxml.jackson.databind.jsontype.TypeIdResolver;
import com.fasterxml.jackson.databind.type.TypeFactory;

import org.dorlerio.tree.ParseError;

final class UnknownTypeIdHandler extends DeserializationProblemHandler {

    UnknownTypeIdHandler(final EditModule editModule) {

    }

    @Override
    public final JavaType handleUnknownTypeId(DeserializationContext ctxt, JavaType baseType, String subTypeId, TypeIdResolver idResolver, String failureMsg) {
        if (subTypeId.equals("org.dorlerio.ParseError")) {
            return TypeFactory.defaultInstance().constructType(ParseError.class);
        }

        if (subTypeId.contains("CopyBook")) {
            return TypeFactory.defaultInstance().constructFromCanonical(subTypeId.replace("CopyBook", "Copybook"));
        }

        return super.handleUnknownTypeId(ctxt, baseType, subTypeId, idResolver, failureMsg);
    }
}
