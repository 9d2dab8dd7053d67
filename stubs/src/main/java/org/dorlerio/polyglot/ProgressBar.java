// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.polyglot;

public interface ProgressBar extends AutoCloseable {
    void intermediateResult(String message);

    ProgressBar setExtraMessage(String extraMessage);

    @Override
    void close();
}
