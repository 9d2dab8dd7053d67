/*
 * Reads Path values from JSON strings. Jackson calls createContextual per property: a property
 * declared on a SourceFile type gets a storing instance. A storing instance also sets the parsed
 * path as the current value of the depth-1 context, the top-level array, where LstSerializer looks
 * after an element fails. Other properties get a non-storing instance.
 */
package io.moderne.serialization.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonStreamContext;
import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.deser.ContextualDeserializer;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.dorlerio.SourceFile;

final class PathDeserializer extends StdDeserializer<Path> implements ContextualDeserializer {
    /**
     * True only for instances made for properties declared on SourceFile types.
     */
    private final boolean storeInParserContext;

    protected PathDeserializer(boolean storeInParserContext) {
        super(Path.class);
        this.storeInParserContext = storeInParserContext;
    }

    private Path deserializePath(JsonParser p) throws IOException {
        String val = p.getValueAsString();
        try {
            Path path = Paths.get(val);
            if (storeInParserContext) {
                JsonStreamContext parsingContext = p.getParsingContext();
                // Climbs from the current context to depth 1, however deeply the path property is
                // nested.
                while (parsingContext.getNestingDepth() != 1) {
                    parsingContext = parsingContext.getParent();
                }
                parsingContext.setCurrentValue(path);
            }
            return path;
        } catch (Exception e) {
            // Any failure, such as a string Paths.get rejects, is rethrown with the raw value in
            // the message.
            throw new RuntimeException("Unable to deserialize path " + val, e);
        }
    }

    @Override
    public JsonDeserializer<?> createContextual(DeserializationContext ctxt, BeanProperty property) {
        AnnotatedMember member = property.getMember();
        // The declaring class is the one holding the field or method, so a path field declared on
        // a SourceFile implementation selects storing.
        if (SourceFile.class.isAssignableFrom(member.getDeclaringClass())) {
            return new PathDeserializer(true);
        }
        return new PathDeserializer(false);
    }

    @Override
    public Path deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        return deserializePath(p);
    }
}
