package io.moderne.serialization.v3.hcl;

import org.dorlerio.marker.BuildTool;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TypeTagRegistryTest {

    @Test
    void classesAndLegacyHashesResolveToTheirTagOrMinusOne() {
        assertEquals(9, TypeTagRegistry.tagForClass(BuildTool.class));
        assertEquals(-1, TypeTagRegistry.tagForClass(String.class));
        assertEquals(9, TypeTagRegistry.tagForHash(-1307827320));
        assertEquals(1000000, TypeTagRegistry.tagForHash(-616790720));
        assertEquals(-1, TypeTagRegistry.tagForHash(0));
    }
}
