package io.moderne.cli.parsing;

import org.dorlerio.SourceFile;

/**
 * Counts the lines of a source file's printed text; a last line without a line break counts too.
 */
public final class LineCounter {
    private LineCounter() {
    }

    public static int count(SourceFile sourceFile) {
        String text = sourceFile.printAll();
        if (text.isEmpty()) {
            return 0;
        }
        int lines = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                lines++;
            }
        }
        return text.charAt(text.length() - 1) == '\n' ? lines : lines + 1;
    }
}
