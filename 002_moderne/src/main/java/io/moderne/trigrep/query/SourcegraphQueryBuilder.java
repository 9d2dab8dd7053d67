/*
 * Turns an ANTLR parse tree of a Sourcegraph-style query into a Query AST, much like the Zoekt
 * builder but with more prefixes and aliases. Settings such as case:, type:, count: and
 * patterntype: update fields on the builder and return an empty Substring placeholder; unsupported
 * filters and predicates add a message to the warnings list and return the same placeholder. The
 * And/Or builders drop placeholders, and later literal, regex and content visits read the fields,
 * so a setting affects only terms visited after it, left to right across the whole tree. The
 * caller reads getWarnings after visiting, and each instance serves one parse.
 */
package io.moderne.trigrep.query;

import io.moderne.trigrep.query.parser.SourcegraphQueryBaseVisitor;
import io.moderne.trigrep.structural.CombyPatternParser;

import java.util.ArrayList;
import java.util.List;

final class SourcegraphQueryBuilder extends SourcegraphQueryBaseVisitor<Query> {

    /**
     * In the code below, KEYWORD and LITERAL behave the same; only REGEXP and STRUCTURAL change
     * how terms are built.
     */
    private enum PatternType {
        KEYWORD,     // Default Sourcegraph behavior (treated as literal)
        LITERAL,
        REGEXP,
        STRUCTURAL
    }

    /**
     * Grows during the visit, one message for each ignored filter, predicate or select value, in
     * the order they appear in the query.
     */
    private final List<String> warnings = new ArrayList<>();
    private boolean caseSensitive = true;
    private boolean fileNameOnly = false;
    private boolean symbolOnly = false;
    private int countLimit = -1;  // -1 means no limit
    /**
     * Set by patterntype: and read by visitLiteral, createSubstring and createContentQuery, so
     * "foo patterntype:regexp a.b" builds a regex only for a.b.
     */
    private PatternType patternType = PatternType.KEYWORD;

    /**
     * Returns the live list, not a copy, so it is complete only after visit has finished.
     */
    List<String> getWarnings() {
        return warnings;
    }

    @Override
    public Query visitQuery(io.moderne.trigrep.query.parser.SourcegraphQueryParser.QueryContext ctx) {
        // The count is applied once at the root after the visit; only a positive value wraps the
        // result, so count:0 means no limit.
        Query result = visit(ctx.orExpr());
        if (countLimit > 0) {
            result = CountLimit.of(result, countLimit);
        }
        return result;
    }

    @Override
    public Query visitOrExpr(io.moderne.trigrep.query.parser.SourcegraphQueryParser.OrExprContext ctx) {
        List<io.moderne.trigrep.query.parser.SourcegraphQueryParser.AndExprContext> andExprs = ctx.andExpr();

        // A lone child skips the placeholder filter, so a query such as "context:global" alone
        // yields the empty placeholder and one warning.
        if (andExprs.size() == 1) {
            return visit(andExprs.get(0));
        }

        List<Query> children = new ArrayList<>();
        for (io.moderne.trigrep.query.parser.SourcegraphQueryParser.AndExprContext andExpr : andExprs) {
            Query child = visit(andExpr);
            // Skip empty substring queries (from unsupported predicates)
            if (child instanceof Substring && ((Substring) child).getPattern().isEmpty()) {
                continue;
            }
            children.add(child);
        }

        // Every child was a placeholder, for example "fork:yes archived:no", so an empty Substring
        // stands for the group while both warnings stay recorded.
        if (children.isEmpty()) {
            return Substring.of("");
        }
        if (children.size() == 1) {
            return children.get(0);
        }
        return new Or(children);
    }

    @Override
    public Query visitAndExpr(io.moderne.trigrep.query.parser.SourcegraphQueryParser.AndExprContext ctx) {
        List<io.moderne.trigrep.query.parser.SourcegraphQueryParser.TermContext> terms = ctx.term();

        if (terms.size() == 1) {
            return visit(terms.get(0));
        }

        List<Query> children = new ArrayList<>();
        for (io.moderne.trigrep.query.parser.SourcegraphQueryParser.TermContext term : terms) {
            Query child = visit(term);
            // Skip empty substring queries (from unsupported predicates)
            if (child instanceof Substring && ((Substring) child).getPattern().isEmpty()) {
                continue;
            }
            children.add(child);
        }

        if (children.isEmpty()) {
            return Substring.of("");
        }
        if (children.size() == 1) {
            return children.get(0);
        }
        return new And(children);
    }

    @Override
    public Query visitTerm(io.moderne.trigrep.query.parser.SourcegraphQueryParser.TermContext ctx) {
        Query atom = visit(ctx.atom());

        // NOT wraps only the single atom; "-foo bar" becomes And(Not(foo), bar).
        if (ctx.NOT() != null) {
            return new Not(atom);
        }

        return atom;
    }

    @Override
    public Query visitParenExpr(io.moderne.trigrep.query.parser.SourcegraphQueryParser.ParenExprContext ctx) {
        return visit(ctx.orExpr());
    }

    @Override
    public Query visitPredicateExpr(io.moderne.trigrep.query.parser.SourcegraphQueryParser.PredicateExprContext ctx) {
        // The predicate is recorded as text only, as prefix:value, and nothing is matched from it.
        String prefix = ctx.prefix().getText().toLowerCase();
        String predicateText = ctx.predicateValue().getText();
        warnings.add(prefix + ":" + predicateText + " predicate is not supported; ignoring");
        return Substring.of("");
    }

    @Override
    public Query visitPrefixExpr(io.moderne.trigrep.query.parser.SourcegraphQueryParser.PrefixExprContext ctx) {
        // The prefix is lower-cased before the switch, so "Repo:" and "repo:" are the same filter;
        // the value keeps its case.
        String prefix = ctx.prefix().getText().toLowerCase();
        String value = extractValue(ctx.value());

        return switch (prefix) {
            // path: is an alias for file: here, unlike type:path, which only changes how later
            // terms are matched.
            case "file", "f", "path" -> File.of(value);
            case "repo", "r" -> {
                // Support repo@branch syntax: repo@branch is equivalent to repo:repo branch:branch
                int atIdx = value.lastIndexOf('@');
                // The last '@' is used only when it is neither first nor last: "org/app@dev" gives
                // And(Repo "org/app", Branch "dev"), while "app@" stays a plain repo filter.
                if (atIdx > 0 && atIdx < value.length() - 1) {
                    String repoName = value.substring(0, atIdx);
                    String branchName = value.substring(atIdx + 1);
                    yield And.of(Repo.of(repoName), Branch.of(branchName));
                }
                yield Repo.of(value);
            }
            case "branch", "b" -> Branch.of(value);
            case "rev", "revision" -> {
                // rev: is treated as an alias for branch.
                // Warn on at.time(...) and glob patterns.
                if (value.startsWith("at.time(") || value.contains("*")) {
                    warnings.add("rev: filter '" + value + "' is not supported; ignoring");
                    yield Substring.of("");
                }
                yield Branch.of(value);
            }
            case "sym", "symbol" -> {
                // Symbol query can be a regex pattern or plain substring
                if (ctx.value().REGEX() != null) {
                    yield Symbol.regex(value);
                }
                yield Symbol.of(value);
            }
            case "lang", "language", "l" -> Language.of(value);
            case "case" -> {
                // Any value other than yes or true makes later terms case-insensitive, and the
                // setting holds until the next case:.
                caseSensitive = "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
                yield Substring.of(""); // Placeholder, actual query is elsewhere
            }
            case "type" -> {
                // type:path searches only filenames, type:file searches only content
                if ("path".equalsIgnoreCase(value)) {
                    fileNameOnly = true;
                    symbolOnly = false;
                } else if ("file".equalsIgnoreCase(value)) {
                    fileNameOnly = false;
                    symbolOnly = false;
                } else if ("symbol".equalsIgnoreCase(value)) {
                    symbolOnly = true;
                    fileNameOnly = false;
                }
                // An unrecognized type: value leaves both flags unchanged.
                yield Substring.of(""); // Placeholder, actual query is elsewhere
            }
            case "count" -> {
                try {
                    // An unparsable count keeps the previous limit and, unlike other ignored
                    // filters, adds no warning.
                    countLimit = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                    // Invalid count, ignore
                }
                yield Substring.of(""); // Placeholder, actual query is elsewhere
            }
            case "select" -> {
                // select:symbol.method or select:symbol.function
                if (value.startsWith("symbol.")) {
                    // "select:symbol.function" gives kind "function"; the empty name passed to
                    // Symbol.ofKind leaves only the kind to filter on.
                    String kind = value.substring("symbol.".length());
                    // Return a symbol query that matches all symbols of this kind
                    yield Symbol.ofKind("", kind);
                }
                // Unknown select value, treat as no-op with warning
                warnings.add("select:" + value + " is not supported; ignoring");
                // Unlike the Zoekt builder, an unknown select value here also adds a warning.
                yield Substring.of("");
            }
            case "visibility" -> {
                // visibility:any means match everything - treat as no-op.
                if ("any".equalsIgnoreCase(value)) {
                    // visibility:any returns the placeholder silently, with no warning, so it
                    // drops out of the enclosing And/Or.
                    yield Substring.of("");
                }
                yield Visibility.of(value);
            }
            // content: ignores type: and patterntype:structural, and only REGEXP mode changes it
            // from a substring to a regex.
            case "content" -> {
                // content: creates a search atom from the value
                yield createContentQuery(value);
            }
            case "context" -> {
                warnings.add("context: filter is not supported; ignoring 'context:" + value + "'");
                yield Substring.of("");
            }
            case "patterntype" -> {
                // patterntype: sets how following literal terms are interpreted.
                switch (value.toLowerCase()) {
                    case "regexp" -> patternType = PatternType.REGEXP;
                    case "structural" -> patternType = PatternType.STRUCTURAL;
                    case "literal" -> patternType = PatternType.LITERAL;
                    case "keyword" -> patternType = PatternType.KEYWORD;
                    // An unrecognized patterntype value falls back to KEYWORD instead of keeping
                    // the previous mode.
                    default -> patternType = PatternType.KEYWORD;
                }
                yield Substring.of(""); // placeholder
            }
            case "fork" -> {
                warnings.add("fork: filter is not supported; ignoring 'fork:" + value + "'");
                yield Substring.of("");
            }
            case "archived" -> {
                warnings.add("archived: filter is not supported; ignoring 'archived:" + value + "'");
                yield Substring.of("");
            }
            case "timeout" -> {
                warnings.add("timeout: filter is not supported; ignoring 'timeout:" + value + "'");
                yield Substring.of("");
            }
            case "static" -> StaticFilter.of(value);
            case "final" -> FinalFilter.of(value);
            case "abstract" -> AbstractFilter.of(value);
            case "extends" -> Extends.of(value);
            case "implements" -> Implements.of(value);
            case "returns" -> Returns.of(value);
            case "throws" -> Throws.of(value);
            // struct: always parses its value as a Comby pattern, whatever patterntype is in
            // effect.
            case "struct", "structural" -> CombyPatternParser.parse(value);
            // The whole prefix expression's text becomes a case-sensitive literal, with no mode
            // flags applied.
            default -> Substring.of(ctx.getText()); // Unknown prefix, treat as literal
        };
    }

    @Override
    public Query visitPrefixAsLiteral(io.moderne.trigrep.query.parser.SourcegraphQueryParser.PrefixAsLiteralContext ctx) {
        // The prefix's own text is searched as a term through createSubstring, so case:, type: and
        // patterntype: settings visited earlier apply to it.
        return createSubstring(ctx.prefix().getText());
    }

    @Override
    public Query visitQuotedLiteral(io.moderne.trigrep.query.parser.SourcegraphQueryParser.QuotedLiteralContext ctx) {
        // Only the outer quotes are removed and only \" is unescaped; the result goes through
        // createSubstring, so even in STRUCTURAL mode a quoted term is not parsed as Comby.
        String text = ctx.QUOTED_STRING().getText();
        // Remove quotes and handle escaped quotes
        String pattern = text.substring(1, text.length() - 1)
                .replace("\\\"", "\"");
        return createSubstring(pattern);
    }

    @Override
    public Query visitLiteral(io.moderne.trigrep.query.parser.SourcegraphQueryParser.LiteralContext ctx) {
        String text = ctx.WORD().getText();
        // When patterntype:structural is explicitly set, parse as Comby pattern.
        if (patternType == PatternType.STRUCTURAL) {
            // Only bare WORD literals take this path; quoted literals and prefix-as-literal terms
            // keep substring or regex matching.
            return CombyPatternParser.parse(text);
        }
        return createSubstring(text);
    }

    @Override
    public Query visitRegex(io.moderne.trigrep.query.parser.SourcegraphQueryParser.RegexContext ctx) {
        String text = ctx.REGEX().getText();
        // Remove slashes and handle escaped slashes
        String pattern = text.substring(1, text.length() - 1)
                .replace("\\/", "/");

        // If fileNameOnly is set, use file name regex queries
        if (fileNameOnly) {
            // Explicit /.../ regexes are built the same way in every patterntype mode; symbolOnly
            // is not consulted.
            return caseSensitive ? Regexp.fileName(pattern) : Regexp.fileNameCaseInsensitive(pattern);
        }
        return caseSensitive ? Regexp.of(pattern) : Regexp.caseInsensitive(pattern);
    }

    private Query createContentQuery(String value) {
        // content: creates an atom from the value
        // Check for regexp pattern_type mode
        if (patternType == PatternType.REGEXP) {
            // In REGEXP mode content:a.b matches a regex, otherwise the same text is matched
            // literally.
            return caseSensitive ? Regexp.of(value) : Regexp.caseInsensitive(value);
        }
        // Create a simple substring query
        return caseSensitive ? Substring.of(value) : Substring.caseInsensitive(value);
    }

    private Query createSubstring(String pattern) {
        // In REGEXP mode a plain word becomes a regex, so "patterntype:regexp foo.*" searches
        // foo.* as a regex; fileNameOnly still applies, but symbolOnly is not checked on this
        // path.
        if (patternType == PatternType.REGEXP) {
            if (fileNameOnly) {
                return caseSensitive ? Regexp.fileName(pattern) : Regexp.fileNameCaseInsensitive(pattern);
            }
            return caseSensitive ? Regexp.of(pattern) : Regexp.caseInsensitive(pattern);
        }
        // If fileNameOnly is set, use file name queries
        if (fileNameOnly) {
            return caseSensitive ? Substring.fileName(pattern) : Substring.fileNameCaseInsensitive(pattern);
        }
        // If symbolOnly is set, use symbol content queries
        if (symbolOnly) {
            return caseSensitive ? Substring.symbolContent(pattern) : Substring.symbolContentCaseInsensitive(pattern);
        }
        return caseSensitive ? Substring.of(pattern) : Substring.caseInsensitive(pattern);
    }

    /**
     * Extracts the string value from a value context.
     */
    private String extractValue(io.moderne.trigrep.query.parser.SourcegraphQueryParser.ValueContext ctx) {
        // Unlike the Zoekt builder, a plain value is taken from the whole value context's text,
        // not from a single WORD token.
        if (ctx.QUOTED_STRING() != null) {
            String text = ctx.QUOTED_STRING().getText();
            return text.substring(1, text.length() - 1).replace("\\\"", "\"");
        }
        if (ctx.REGEX() != null) {
            String text = ctx.REGEX().getText();
            return text.substring(1, text.length() - 1).replace("\\/", "/");
        }
        return ctx.getText();
    }
}
