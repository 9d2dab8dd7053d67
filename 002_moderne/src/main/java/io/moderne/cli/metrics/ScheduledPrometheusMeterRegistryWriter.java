package io.moderne.cli.metrics;

import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Writes the registry's Prometheus scrape to a file every few seconds while the process runs and
 * once more on close, so the file holds the last values even after a crash.
 */
public class ScheduledPrometheusMeterRegistryWriter implements ScheduledMetricsWriter {
    private static final long PERIOD_SECONDS = 5;

    private final Path metricsFile;
    private final PrometheusMeterRegistry registry;
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "metrics-writer");
        thread.setDaemon(true);
        return thread;
    });

    public ScheduledPrometheusMeterRegistryWriter(Path metricsFile, PrometheusMeterRegistry registry) {
        this.metricsFile = metricsFile;
        this.registry = registry;
    }

    @Override
    public void start() {
        scheduler.scheduleAtFixedRate(this::write, PERIOD_SECONDS, PERIOD_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Written to a temporary file first and moved into place, so a reader never sees half a scrape.
     */
    synchronized void write() {
        try {
            Files.createDirectories(metricsFile.toAbsolutePath().getParent());
            Path tmp = metricsFile.resolveSibling(metricsFile.getFileName() + ".tmp");
            Files.write(tmp, registry.scrape().getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, metricsFile, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
        scheduler.shutdownNow();
        write();
    }
}
