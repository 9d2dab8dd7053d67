/*
 * Receives ANTLR syntax errors raised while a Git remote string is parsed, and logs each one as a
 * warning. The warning shows the remote, the column in the line and the parser's message.
 */
package io.moderne.serialization;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

final class GitRemoteErrorListener extends BaseErrorListener {
    private String repo;

    GitRemoteErrorListener(String repo) {
        this.repo = repo;
    }

    public final void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine, String msg, RecognitionException e) {
        OriginHelper.logger.warn(String.format("Unparseable Git remote %s at position %d: %s", repo, charPositionInLine, msg));
    }
}
