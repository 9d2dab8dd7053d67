package io.moderne.cli.metrics;

/**
 * Writes a meter registry out while a process runs, and once more when closed.
 */
public interface ScheduledMetricsWriter extends AutoCloseable {
    void start();

    @Override
    void close();
}
