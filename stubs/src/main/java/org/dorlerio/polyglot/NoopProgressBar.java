// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.polyglot;

public class NoopProgressBar implements ProgressBar {
    @Override
    public void intermediateResult(String message) {
    }

    @Override
    public ProgressBar setExtraMessage(String extraMessage) {
        return this;
    }

    @Override
    public void close() {
    }
}
