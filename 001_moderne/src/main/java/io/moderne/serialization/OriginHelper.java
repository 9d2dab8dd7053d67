/*
 * Reduces a git remote origin to the text that RemoteUrlPathVisitor collects from its ANTLR parse
 * tree. A null origin stays null.
 */
package io.moderne.serialization;

import io.moderne.serialization.reader.origin.OriginLexer;
import io.moderne.serialization.reader.origin.OriginParser;
import io.moderne.serialization.reader.origin.OriginRootContext;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.TokenStream;
import org.dorlerio.internal.lang.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OriginHelper {
    static final Logger logger = LoggerFactory.getLogger(OriginHelper.class);

    private OriginHelper() {
    }

    @Nullable
    public static String stripOrigin(@Nullable String origin) {
        if (origin == null) {
            return null;
        }
        OriginLexer lexer = new OriginLexer(CharStreams.fromString(origin));
        TokenStream tokenStream = new CommonTokenStream(lexer);

        OriginParser parser = new OriginParser(tokenStream);
        // The default console listener is replaced by one built with the input.
        parser.removeErrorListeners();
        parser.addErrorListener(new GitRemoteErrorListener(origin));

        RemoteUrlPathVisitor visitor = new RemoteUrlPathVisitor();
        OriginRootContext ctx = parser.root();
        //noinspection ConstantConditions
        String result = (String) visitor.visitChildren(ctx);
        // When the visitor extracts nothing, the input is returned unchanged.
        if (result.isEmpty()) {
            result = origin;
        }
        return result;
    }
}
