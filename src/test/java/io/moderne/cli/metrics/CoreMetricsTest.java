/*
 * Checks the Prometheus registry that CoreMetrics builds. The registry must carry the given common
 * tag and JVM memory meters. It must drop meters whose names begin with rewrite.visitor, and it
 * joins Micrometer's global registry only when the boolean argument is true.
 */
package io.moderne.cli.metrics;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class CoreMetricsTest {

    @Test
    void registryCarriesTagsAndJvmMetersDeniesRewriteVisitorAndJoinsGlobalOnlyWhenAsked() {
        PrometheusMeterRegistry local = CoreMetrics.registry(Tags.of("process", "x"), false);
        // Registers a meter that the registry's filter is expected to deny; Prometheus naming
        // turns the dots into underscores, hence the rewrite_visitor check below.
        local.counter("rewrite.visitor.visit").increment();
        String scrape = local.scrape();
        assertTrue(scrape.contains("jvm_memory_used_bytes{"), scrape);
        assertTrue(scrape.contains("process=\"x\""));
        assertFalse(scrape.contains("rewrite_visitor"));
        assertFalse(Metrics.globalRegistry.getRegistries().contains(local));

        PrometheusMeterRegistry global = CoreMetrics.registry(Tags.of("process", "y"), true);
        // The finally block removes the registry from the global composite so later tests do not
        // inherit it, then closes both registries.
        try {
            assertTrue(Metrics.globalRegistry.getRegistries().contains(global));
        } finally {
            Metrics.removeRegistry(global);
            global.close();
            local.close();
        }
    }
}
