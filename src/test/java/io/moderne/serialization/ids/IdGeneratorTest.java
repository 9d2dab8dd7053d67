/*
 * Checks that IdGenerator.nextId never returns the same value twice in a row across 1000
 * back-to-back calls.
 */
package io.moderne.serialization.ids;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class IdGeneratorTest {

    @Test
    void idsTakenInOneMillisecondStillDiffer() {
        long previous = IdGenerator.nextId();
        for (int i = 0; i < 1000; i++) {
            long next = IdGenerator.nextId();
            assertTrue(next != previous, "ids repeat");
            previous = next;
        }
    }
}
