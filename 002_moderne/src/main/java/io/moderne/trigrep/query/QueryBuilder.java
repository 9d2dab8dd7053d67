/*
 * Turns an ANTLR parse tree of a Zoekt-style query into a Query AST, visiting nodes left to right
 * and building And, Or and Not nodes from the nested expressions. Setting prefixes (case:, type:,
 * count:) only change fields on the builder and return an empty Substring placeholder, which the
 * And/Or builders then drop. Since those fields are read by later literal and regex visits, a
 * setting affects only terms that come after it, across every branch: in "(case:no foo) or bar",
 * both foo and bar are case-insensitive, but in "foo case:no", foo stays case-sensitive. The
 * builder keeps this state, so each instance serves one parse.
 */
package io.moderne.trigrep.query;

import io.moderne.trigrep.query.parser.ZoektQueryBaseVisitor;
import io.moderne.trigrep.query.parser.ZoektQueryParser;
import io.moderne.trigrep.structural.CombyPatternParser;

import java.util.ArrayList;
import java.util.List;

final class QueryBuilder extends ZoektQueryBaseVisitor<Query> {

    /**
     * These three mode fields are read by createSubstring and visitRegex when a term is built, so
     * each term uses whatever values the settings visited before it left.
     */
    private boolean caseSensitive = true;
    private boolean fileNameOnly = false;
    private boolean symbolOnly = false;
    /**
     * Only a positive value wraps the result, so count:0 or a negative count means no limit; if
     * count: appears more than once, the last parsable value wins.
     */
    private int countLimit = -1;  // -1 means no limit
    
    @Override
    public Query visitQuery(ZoektQueryParser.QueryContext ctx) {
        // The whole tree is visited first so that every count: setting has been seen before the
        // single CountLimit is applied at the root.
        Query result = visit(ctx.orExpr());
        if (countLimit > 0) {
            result = CountLimit.of(result, countLimit);
        }
        return result;
    }
    
    @Override
    public Query visitOrExpr(ZoektQueryParser.OrExprContext ctx) {
        List<ZoektQueryParser.AndExprContext> andExprs = ctx.andExpr();
        
        // A lone child is returned without filtering, so a query made only of "case:no" yields the
        // empty placeholder itself.
        if (andExprs.size() == 1) {
            return visit(andExprs.get(0));
        }
        
        List<Query> children = new ArrayList<>();
        for (ZoektQueryParser.AndExprContext andExpr : andExprs) {
            Query child = visit(andExpr);
            // Skip empty substring queries (placeholders from setting prefixes)
            if (child instanceof Substring && ((Substring) child).getPattern().isEmpty()) {
                continue;
            }
            children.add(child);
        }
        
        // Every child was a placeholder, as in "case:no type:path", so an empty Substring stands
        // for the whole group.
        if (children.isEmpty()) {
            return Substring.of("");
        }
        if (children.size() == 1) {
            return children.get(0);
        }
        return new Or(children);
    }
    
    @Override
    public Query visitAndExpr(ZoektQueryParser.AndExprContext ctx) {
        List<ZoektQueryParser.TermContext> terms = ctx.term();
        
        if (terms.size() == 1) {
            return visit(terms.get(0));
        }
        
        List<Query> children = new ArrayList<>();
        for (ZoektQueryParser.TermContext term : terms) {
            Query child = visit(term);
            // Skip empty substring queries (placeholders from setting prefixes)
            if (child instanceof Substring && ((Substring) child).getPattern().isEmpty()) {
                continue;
            }
            children.add(child);
        }
        
        // As in visitOrExpr, "count:5 case:yes" reduces to the empty placeholder here, while
        // count:5 still takes effect at the root.
        if (children.isEmpty()) {
            return Substring.of("");
        }
        if (children.size() == 1) {
            return children.get(0);
        }
        return new And(children);
    }
    
    @Override
    public Query visitTerm(ZoektQueryParser.TermContext ctx) {
        Query atom = visit(ctx.atom());
        
        // NOT binds to one atom only; "-foo bar" becomes And(Not(foo), bar).
        if (ctx.NOT() != null) {
            return new Not(atom);
        }
        
        return atom;
    }
    
    @Override
    public Query visitParenExpr(ZoektQueryParser.ParenExprContext ctx) {
        return visit(ctx.orExpr());
    }
    
    @Override
    public Query visitPrefixExpr(ZoektQueryParser.PrefixExprContext ctx) {
        // Lower-casing the prefix lets "FILE:x" and "file:x" match the same case, while the value
        // keeps its original case.
        String prefix = ctx.prefix().getText().toLowerCase();
        String value = extractValue(ctx.value());
        
        return switch (prefix) {
            case "file", "f" -> File.of(value);
            case "repo", "r" -> {
                // Support repo@branch syntax: repo@branch is equivalent to repo:repo branch:branch
                int atIdx = value.lastIndexOf('@');
                // The last '@' splits the value, and it must be neither the first nor the last
                // character: "foo@main" gives repo "foo" and branch "main", "a@b@c" gives repo
                // "a@b" and branch "c", while "@main" or "foo@" fall through to a plain repo
                // match.
                if (atIdx > 0 && atIdx < value.length() - 1) {
                    String repoName = value.substring(0, atIdx);
                    String branchName = value.substring(atIdx + 1);
                    yield And.of(Repo.of(repoName), Branch.of(branchName));
                }
                yield Repo.of(value);
            }
            case "branch", "b" -> Branch.of(value);
            // extractValue has already stripped the slashes, so the REGEX token on the value
            // context is the only sign that a regex was written.
            case "sym", "symbol" -> {
                // Symbol query can be a regex pattern or plain substring
                if (ctx.value().REGEX() != null) {
                    yield Symbol.regex(value);
                }
                yield Symbol.of(value);
            }
            case "lang", "language" -> Language.of(value);
            case "case" -> {
                // Any value other than yes or true, such as "no" or "false", switches later terms
                // to case-insensitive matching.
                caseSensitive = "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value);
                yield Substring.of(""); // Placeholder, actual query is elsewhere
            }
            // Each type: clears the flag of the other types, so the last one given applies.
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
                // A type: value other than path, file or symbol leaves both flags as they were.
                yield Substring.of(""); // Placeholder, actual query is elsewhere
            }
            case "count" -> {
                try {
                    // On an unparsable value such as "count:ten", countLimit keeps its previous
                    // value.
                    countLimit = Integer.parseInt(value);
                } catch (NumberFormatException ignored) {
                    // Invalid count, ignore
                }
                yield Substring.of(""); // Placeholder, actual query is elsewhere
            }
            case "select" -> {
                // select:symbol.method or select:symbol.function
                if (value.startsWith("symbol.")) {
                    // For "select:symbol.method" the kind is "method", and the empty name given to
                    // Symbol.ofKind leaves only the kind to filter on.
                    String kind = value.substring("symbol.".length());
                    // Return a symbol query that matches all symbols of this kind
                    yield Symbol.ofKind("", kind);
                }
                yield Substring.of(""); // Unknown select, fallback
            }
            case "visibility" -> Visibility.of(value);
            case "static" -> StaticFilter.of(value);
            case "final" -> FinalFilter.of(value);
            case "abstract" -> AbstractFilter.of(value);
            case "extends" -> Extends.of(value);
            case "implements" -> Implements.of(value);
            case "returns" -> Returns.of(value);
            case "throws" -> Throws.of(value);
            case "struct", "structural" -> CombyPatternParser.parse(value);
            // The full text of the prefix expression becomes a literal case-sensitive substring;
            // the mode flags are not applied here.
            default -> Substring.of(ctx.getText()); // Unknown prefix, treat as literal
        };
    }
    
    @Override
    public Query visitQuotedLiteral(ZoektQueryParser.QuotedLiteralContext ctx) {
        // Only the outer quotes are removed and only \" is unescaped; any other backslash sequence
        // stays in the pattern as written.
        String text = ctx.QUOTED_STRING().getText();
        // Remove quotes and handle escaped quotes
        String pattern = text.substring(1, text.length() - 1)
                .replace("\\\"", "\"");
        return createSubstring(pattern);
    }
    
    @Override
    public Query visitLiteral(ZoektQueryParser.LiteralContext ctx) {
        return createSubstring(ctx.WORD().getText());
    }
    
    @Override
    public Query visitRegex(ZoektQueryParser.RegexContext ctx) {
        String text = ctx.REGEX().getText();
        // Remove slashes and handle escaped slashes
        String pattern = text.substring(1, text.length() - 1)
                .replace("\\/", "/");
        
        // If fileNameOnly is set, use file name regex queries
        if (fileNameOnly) {
            // fileNameOnly is the only mode flag checked for regexes; symbolOnly has no effect on
            // a /.../ term.
            return caseSensitive ? Regexp.fileName(pattern) : Regexp.fileNameCaseInsensitive(pattern);
        }
        return caseSensitive ? Regexp.of(pattern) : Regexp.caseInsensitive(pattern);
    }

    /**
     * fileNameOnly is tested before symbolOnly, but type: never leaves both set, so at most one of
     * them changes the query kind.
     */
    private Query createSubstring(String pattern) {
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
     * Handles quoted strings, regex patterns, and plain words.
     */
    private String extractValue(ZoektQueryParser.ValueContext ctx) {
        // A quoted "a b" gives a b, a regex /x\/y/ gives x/y, and a bare word is returned as is;
        // the prefix cases then see the same string whichever form was used.
        if (ctx.QUOTED_STRING() != null) {
            String text = ctx.QUOTED_STRING().getText();
            return text.substring(1, text.length() - 1).replace("\\\"", "\"");
        }
        if (ctx.REGEX() != null) {
            String text = ctx.REGEX().getText();
            return text.substring(1, text.length() - 1).replace("\\/", "/");
        }
        return ctx.WORD().getText();
    }
}
