/*
 * Adapts an existing ObjectMapper to Jackson's fluent MapperBuilder API; build() returns that
 * mapper after chained configuration.
 */
package io.moderne.serialization.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.MapperBuilder;

final class ObjectMapperBuilder extends MapperBuilder {
    private LstSerializer lstJsonSerializer;

    ObjectMapperBuilder(LstSerializer serializer, ObjectMapper mapper) {
        super(mapper);
        this.lstJsonSerializer = serializer;
    }
}
