/*
 * Builds a Prometheus meter registry preloaded with JVM and system metrics. registry sets common
 * tags, then prefix-based deny filters, then binds the metrics through bindTo. It can also add the
 * registry to Micrometer's global registry so that meters created through Metrics reach it.
 */
package io.moderne.cli.metrics;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.MeterBinder;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmHeapPressureMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.DiskSpaceMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.core.instrument.binder.system.UptimeMetrics;
import io.micrometer.core.instrument.config.MeterFilter;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;
import io.moderne.cli.config.ConfigurationDirectory;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PUBLIC)
public class CoreMetrics implements MeterBinder {

    /**
     * Name prefixes are matched with denyNameStartsWith. A meter named rewrite.visitor.count is
     * dropped, while rewrite.scan is kept because it does not start with rewrite.scan.configure.
     */
    private static final List<String> DENY = Arrays.asList(
            "rewrite.visitor",
            "rewrite.scan.configure");

    public static PrometheusMeterRegistry registry(Tags tags, boolean addToGlobal) {
        PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);
        registry.config().commonTags(tags);
        // Filters are configured before any meter is bound, so the deny rules are already in place
        // when the meters below register.
        for (String deny : DENY) {
            MeterFilter filter = MeterFilter.denyNameStartsWith(deny);
            registry.config().meterFilter(filter);
        }
        new CoreMetrics().bindTo(registry);
        if (addToGlobal) {
            Metrics.addRegistry(registry);
        }
        return registry;
    }

    @Override
    public void bindTo(MeterRegistry registry) {
        new ClassLoaderMetrics().bindTo(registry);
        new JvmGcMetrics().bindTo(registry);
        new JvmMemoryMetrics().bindTo(registry);
        // Tracks heap pressure over a 60 second lookback window, re-evaluated every 20 seconds,
        // with no extra tags.
        new JvmHeapPressureMetrics(
                Tags.empty(),
                Duration.ofSeconds(60),
                Duration.ofSeconds(20))
                .bindTo(registry);
        new JvmThreadMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
        // Reports disk space for the volume holding the directory returned by
        // ConfigurationDirectory.dotModerne().
        new DiskSpaceMetrics(ConfigurationDirectory.dotModerne().toFile()).bindTo(registry);
        new UptimeMetrics().bindTo(registry);
    }
}
