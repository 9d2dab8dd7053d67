// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio;

import org.jspecify.annotations.Nullable;

import java.util.function.Consumer;

/**
 * Messages shared by the steps of one parse, and where their errors go.
 */
public interface ExecutionContext {
    @Nullable <T> T getMessage(String key);

    void putMessage(String key, @Nullable Object value);

    Consumer<Throwable> getOnError();
}
