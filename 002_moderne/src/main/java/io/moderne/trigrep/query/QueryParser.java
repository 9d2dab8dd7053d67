package io.moderne.trigrep.query;

import io.moderne.trigrep.query.parser.ZoektQueryLexer;
import io.moderne.trigrep.query.parser.ZoektQueryParser;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * Parser for Zoekt query syntax.
 * Converts query strings into type-safe Query AST objects.
 *
 * <p>Queries containing an unquoted Comby hole such as {@code :[var]} are rejected;
 * structural patterns must use the {@code struct:} prefix.
 */
public final class QueryParser {

    private QueryParser() {
        // Utility class
    }

    /**
     * Parse a query string into a Query AST.
     *
     * @param queryString The query string in Zoekt syntax
     * @return A Query object representing the parsed query
     * @throws QueryParseException if the query cannot be parsed
     */
    public static Query parse(String queryString) {
        // Whitespace-only input is rejected before any lexing.
        if (queryString == null || queryString.trim().isEmpty()) {
            throw new QueryParseException("Empty query");
        }

        // Check for unquoted Comby holes before parsing.
        // Structural patterns must use the struct: prefix.
        if (SourcegraphQueryParser.containsUnquotedCombyHole(queryString)) {
            throw new QueryParseException(
                    "Structural patterns must use the struct: prefix. " +
                    "For example: struct:\"" + queryString + "\"");
        }

        ZoektQueryLexer lexer = new ZoektQueryLexer(CharStreams.fromString(queryString));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        ZoektQueryParser parser = new ZoektQueryParser(tokens);

        // Remove default error listeners and add our own, so lexer errors throw as parser errors do
        lexer.removeErrorListeners();
        lexer.addErrorListener(new QueryErrorListener());
        parser.removeErrorListeners();
        parser.addErrorListener(new QueryErrorListener());

        // Parse
        ZoektQueryParser.QueryContext tree = parser.query();

        // Convert to AST
        QueryBuilder builder = new QueryBuilder();
        return builder.visit(tree);
    }

    /**
     * Create a literal substring query.
     *
     * @param pattern The literal string to search for
     * @return A Substring query
     */
    public static Query literal(String pattern) {
        // These factories skip parsing and the Comby hole check, so any string becomes a pattern
        // as given.
        return Substring.of(pattern);
    }

    /**
     * Create a case-insensitive literal substring query.
     *
     * @param pattern The literal string to search for
     * @return A case-insensitive Substring query
     */
    public static Query literalCaseInsensitive(String pattern) {
        return Substring.caseInsensitive(pattern);
    }

    /**
     * Create a regex pattern query.
     *
     * @param pattern The regex pattern
     * @return A Regexp query
     */
    public static Query regex(String pattern) {
        return Regexp.of(pattern);
    }
}
