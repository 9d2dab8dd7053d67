/*
 * Tests two Jackson pieces. SerializationModule must pick the widest public constructor of an
 * unannotated class when reading. A DelegatingSerializer subclass must write exactly what the
 * serializer it wraps writes, both as a standalone value and unwrapped into an enclosing object.
 */
package io.moderne.serialization.jackson;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.BeanSerializerModifier;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SerializationModuleTest {

    /**
     * Two public constructors and no annotations; the two-argument one is the widest.
     */
    public static class Point {
        public final int x;
        public final int y;

        public Point(int x) {
            this(x, 0);
        }

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }
    }

    public static class Labeled {
        /**
         * Point's x and y are written inline into Labeled's object rather than under a point key.
         */
        @JsonUnwrapped
        public final Point point;
        public final String label;

        public Labeled(Point point, String label) {
            this.point = point;
            this.label = label;
        }
    }

    @Test
    void unannotatedClassReadsThroughItsWidestPublicConstructor() throws Exception {
        // ParameterNamesModule supplies the constructor parameter names. Reading y as 2 shows the
        // two-argument constructor was used, since the one-argument one would set y to 0.
        JsonMapper mapper = JsonMapper.builder().addModule(new ParameterNamesModule()).addModule(new SerializationModule()).build();
        Point p = mapper.readValue("{\"x\":1,\"y\":2}", Point.class);
        assertEquals(List.of(1, 2), List.of(p.x, p.y));
    }

    @Test
    void delegatingSerializerWritesWhatItsDelegateWritesAlsoUnwrapped() throws Exception {
        List<Object> seen = new ArrayList<>();
        // Records each value before delegating. withDelegate returns another Recording, so the
        // recording wrapper stays in place when a new serializer is derived from it.
        class Recording extends DelegatingSerializer<Object> {
            Recording(JsonSerializer<?> delegate) {
                super(Object.class, delegate);
            }

            @Override
            protected DelegatingSerializer<Object> withDelegate(JsonSerializer<?> newDelegate) {
                return new Recording(newDelegate);
            }

            @Override
            public void serialize(Object value, com.fasterxml.jackson.core.JsonGenerator gen,
                                  com.fasterxml.jackson.databind.SerializerProvider provider) throws java.io.IOException {
                seen.add(value);
                super.serialize(value, gen, provider);
            }
        }
        SimpleModule wrapPoints = new SimpleModule().setSerializerModifier(new BeanSerializerModifier() {
            @Override
            public JsonSerializer<?> modifySerializer(SerializationConfig config, BeanDescription desc, JsonSerializer<?> serializer) {
                // Only Point's bean serializer is wrapped; Labeled keeps its own.
                return desc.getBeanClass() == Point.class ? new Recording(serializer) : serializer;
            }
        });
        JsonMapper mapper = JsonMapper.builder().addModule(wrapPoints).build();
        Point p = new Point(1, 2);
        assertEquals("{\"x\":1,\"y\":2}", mapper.writeValueAsString(p));
        assertEquals("{\"x\":1,\"y\":2,\"label\":\"a\"}", mapper.writeValueAsString(new Labeled(p, "a")));
        // Point is recorded twice: once from the direct write, and once from the unwrapped write
        // inside Labeled.
        assertEquals(List.of(p, p), seen);
    }
}
