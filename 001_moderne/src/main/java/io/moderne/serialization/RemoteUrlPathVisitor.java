/*
 * Builds a string from a parsed remote URL. Terminals contribute their own text, child results are
 * concatenated in order, and a path rule is cut down to its leading segments.
 */
package io.moderne.serialization;

import io.moderne.serialization.reader.grammar.OriginLexer;
import io.moderne.serialization.reader.grammar.PathContext;
import io.moderne.serialization.reader.grammar.TerminalContext;

import java.util.StringJoiner;

final class RemoteUrlPathVisitor extends OriginLexer {

    @Override
    public final Object visitRule(PathContext ctx) {
        String path = ctx.getText();
        String[] pathParts;
        // The last two slash-separated segments are always dropped, so a path of at most two
        // segments yields an empty string.
        if ((pathParts = path.split("/")).length <= 2) {
            return "";
        } else {
            // Kept segments are joined with a leading slash, so "a/b/c/d" yields "/a/b".
            StringJoiner sj = new StringJoiner("/", "/", "");

            for(int i = 0; i < pathParts.length - 2; ++i) {
                // An "scm" segment just before the two dropped ones is dropped as well.
                // "a/scm/b/c" yields "/a", and "scm/b/c", where it would be the only segment kept,
                // yields "".
                if (i == pathParts.length - 3 && pathParts[i].equals("scm")) {
                    if (pathParts.length == 3) {
                        return "";
                    }
                    break;
                }

                sj.add(pathParts[i]);
            }

            return sj.toString();
        }
    }

    @Override
    public final Object visitTerminal(TerminalContext ctx) {
        return ctx.getText();
    }

    protected final Object aggregateResult(Object aggregate, Object nextResult) {
        return (String)aggregate + (String)nextResult;
    }

    protected final Object defaultResult() {
        return "";
    }
}
