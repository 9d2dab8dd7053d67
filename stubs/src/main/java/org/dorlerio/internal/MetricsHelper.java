// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.internal;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import java.util.function.Consumer;

public final class MetricsHelper {
    private MetricsHelper() {
    }

    public static Timer.Builder successTags(Timer.Builder timer) {
        return timer.tag("outcome", "success").tag("exception", "none");
    }

    public static Timer.Builder errorTags(Timer.Builder timer, Throwable t) {
        return timer.tag("outcome", "error").tag("exception", t.getClass().getSimpleName());
    }

    /**
     * Runs the action, timing it into the global registry under the given name.
     */
    public static void record(String name, Consumer<Timer.Builder> action) {
        Timer.Builder timer = Timer.builder(name);
        Timer.Sample sample = Timer.start();
        try {
            action.accept(timer);
            sample.stop(successTags(timer).register(Metrics.globalRegistry));
        } catch (RuntimeException | Error t) {
            sample.stop(errorTags(timer, t).register(Metrics.globalRegistry));
            throw t;
        }
    }
}
