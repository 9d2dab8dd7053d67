// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.tree;

import org.dorlerio.Parser;
import org.dorlerio.SourceFile;

public interface ParsingEventListener {
    ParsingEventListener NOOP = new ParsingEventListener() {
    };

    default void intermediateMessage(String stateMessage) {
    }

    default void startedParsing(Parser.Input input) {
    }

    default void parsed(Parser.Input input, SourceFile sourceFile) {
    }
}
