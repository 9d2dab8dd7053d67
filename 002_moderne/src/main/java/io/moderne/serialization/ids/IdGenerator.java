/*
 * Produces long ids by adding an atomically incremented, process-wide counter to the current epoch
 * time converted to nanoseconds.
 */
package io.moderne.serialization.ids;

import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {

    private static final AtomicInteger counter = new AtomicInteger();

    public static long nextId() {
        return TimeUnit.MILLISECONDS.toNanos(Instant.now().toEpochMilli()) + counter.incrementAndGet();
    }
}
