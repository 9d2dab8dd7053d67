// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio;

import org.jspecify.annotations.Nullable;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class InMemoryExecutionContext implements ExecutionContext {
    private final Map<String, Object> messages = new ConcurrentHashMap<>();
    private final Consumer<Throwable> onError;

    public InMemoryExecutionContext(Consumer<Throwable> onError) {
        this.onError = onError;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> @Nullable T getMessage(String key) {
        return (T) messages.get(key);
    }

    @Override
    public void putMessage(String key, @Nullable Object value) {
        if (value == null) {
            messages.remove(key);
        } else {
            messages.put(key, value);
        }
    }

    @Override
    public Consumer<Throwable> getOnError() {
        return onError;
    }
}
