// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio;

import java.nio.file.Path;

public interface Parser {
    /**
     * A file handed to a parser.
     */
    class Input {
        private final Path path;

        public Input(Path path) {
            this.path = path;
        }

        public Path getPath() {
            return path;
        }
    }
}
