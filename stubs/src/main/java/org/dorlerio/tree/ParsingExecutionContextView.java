// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.tree;

import org.dorlerio.ExecutionContext;
import org.jspecify.annotations.Nullable;

import java.util.function.Consumer;

/**
 * An execution context that also carries the listener told about each file as it is parsed.
 */
public class ParsingExecutionContextView implements ExecutionContext {
    private static final String PARSING_LISTENER = "org.dorlerio.core.parsingListener";

    private final ExecutionContext delegate;

    private ParsingExecutionContextView(ExecutionContext delegate) {
        this.delegate = delegate;
    }

    public static ParsingExecutionContextView view(ExecutionContext ctx) {
        return ctx instanceof ParsingExecutionContextView ? (ParsingExecutionContextView) ctx : new ParsingExecutionContextView(ctx);
    }

    public ParsingExecutionContextView setParsingListener(ParsingEventListener listener) {
        putMessage(PARSING_LISTENER, listener);
        return this;
    }

    public ParsingEventListener getParsingListener() {
        ParsingEventListener listener = getMessage(PARSING_LISTENER);
        return listener == null ? ParsingEventListener.NOOP : listener;
    }

    @Override
    public <T> @Nullable T getMessage(String key) {
        return delegate.getMessage(key);
    }

    @Override
    public void putMessage(String key, @Nullable Object value) {
        delegate.putMessage(key, value);
    }

    @Override
    public Consumer<Throwable> getOnError() {
        return delegate.getOnError();
    }
}
