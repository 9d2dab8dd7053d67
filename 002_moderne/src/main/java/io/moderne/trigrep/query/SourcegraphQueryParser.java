package io.moderne.trigrep.query;

import io.moderne.trigrep.query.parser.SourcegraphQueryLexer;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Parser for Sourcegraph query syntax.
 * Converts Sourcegraph query strings into type-safe Query AST objects.
 *
 * <p>Supports short prefixes such as {@code f:}, {@code r:}, {@code l:}, {@code b:}.
 *
 * <p>Unsupported Sourcegraph features are ignored with a warning, for example
 * {@code context:}, {@code timeout:}, {@code fork:}, {@code archived:} and predicates.
 */
public final class SourcegraphQueryParser {

    private SourcegraphQueryParser() {
        // Utility class
    }

    /**
     * Parse a Sourcegraph query string into a Query AST.
     * Returns a ParseResult containing the query and any warnings about
     * unsupported filters.
     *
     * @param queryString The query string in Sourcegraph syntax
     * @return A ParseResult with the parsed query and any warnings
     * @throws QueryParseException if the query cannot be parsed
     */
    public static ParseResult parse(String queryString) {
        // Whitespace-only input is rejected before any lexing.
        if (queryString == null || queryString.trim().isEmpty()) {
            throw new QueryParseException("Empty query");
        }

        // Reject unquoted Comby hole syntax like :[var] before parsing.
        // Structural patterns must use the struct: prefix.
        if (containsUnquotedCombyHole(queryString)) {
            throw new QueryParseException(
                    "Structural patterns must use the struct: prefix. " +
                    "For example: struct:\"" + queryString + "\"");
        }

        SourcegraphQueryLexer lexer = new SourcegraphQueryLexer(CharStreams.fromString(queryString));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        io.moderne.trigrep.query.parser.SourcegraphQueryParser parser =
                new io.moderne.trigrep.query.parser.SourcegraphQueryParser(tokens);

        // Remove default error listeners and add our own, so lexer errors throw as parser errors do
        lexer.removeErrorListeners();
        lexer.addErrorListener(new QueryErrorListener());
        parser.removeErrorListeners();
        parser.addErrorListener(new QueryErrorListener());

        // Parse
        io.moderne.trigrep.query.parser.SourcegraphQueryParser.QueryContext tree = parser.query();

        // Convert to AST (with warnings for unsupported features)
        SourcegraphQueryBuilder builder = new SourcegraphQueryBuilder();
        Query query = builder.visit(tree);

        // The warnings list is empty when every filter was supported.
        return ParseResult.withWarnings(query, builder.getWarnings());
    }

    /**
     * Detects whether the query contains an unquoted Comby hole like {@code :[var]}.
     * Scans outside of double-quoted strings for a {@code :} followed by {@code [}.
     */
    static boolean containsUnquotedCombyHole(String query) {
        // Only double quotes are tracked, so a hole inside single quotes still counts as unquoted.
        boolean inQuotes = false;
        // The loop stops one before the end because each ':' looks ahead at the next character.
        for (int i = 0; i < query.length() - 1; i++) {
            char c = query.charAt(i);
            // A backslash escapes only inside quotes, so \" there does not close the string.
            // Outside quotes a backslash is an ordinary character.
            if (c == '\\' && inQuotes) {
                i++; // skip escaped char
            } else if (c == '"') {
                // An unterminated quote hides everything after it from the scan.
                inQuotes = !inQuotes;
            } else if (!inQuotes && c == ':' && query.charAt(i + 1) == '[') {
                return true;
            }
        }
        return false;
    }
}
