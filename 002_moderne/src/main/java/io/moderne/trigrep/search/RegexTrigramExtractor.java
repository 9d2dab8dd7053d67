package io.moderne.trigrep.search;

import io.moderne.trigrep.internal.Ngram;
import io.moderne.trigrep.query.parser.JavaRegexBaseVisitor;
import io.moderne.trigrep.query.parser.JavaRegexLexer;
import io.moderne.trigrep.query.parser.JavaRegexParser;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Extracts a {@link TrigramQuery} from a regex pattern string by walking the
 * ANTLR parse tree.  Returns {@link TrigramQuery#NONE} when no trigrams can
 * be extracted (the pattern is too short, structurally opaque, etc.).
 */
final class RegexTrigramExtractor {

    /**
     * Extract a trigram query from a regex pattern string.
     *
     * @param pattern the regex pattern
     * @return a trigram query for pruning, or NONE if nothing useful can be extracted
     */
    static TrigramQuery extract(String pattern) {
        JavaRegexLexer lexer = new JavaRegexLexer(CharStreams.fromString(pattern));
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        JavaRegexParser parser = new JavaRegexParser(tokens);
        // Suppress error output during parsing
        lexer.removeErrorListeners();
        parser.removeErrorListeners();

        try {
            JavaRegexParser.RegexContext tree = parser.regex();
            return new Visitor().visit(tree);
        } catch (Exception e) {
            return TrigramQuery.NONE;
        }
    }

    private static final class Visitor extends JavaRegexBaseVisitor<TrigramQuery> {

        @Override
        public TrigramQuery visitRegex(JavaRegexParser.RegexContext ctx) {
            return visit(ctx.alternation());
        }

        @Override
        public TrigramQuery visitAlternation(JavaRegexParser.AlternationContext ctx) {
            List<JavaRegexParser.SequenceContext> seqs = ctx.sequence();
            if (seqs.size() == 1) {
                return visitSequence(seqs.get(0));
            }
            // For alternation, only one branch has to match, so combine the
            // per-branch queries with OR.
            List<TrigramQuery> branches = new ArrayList<>();
            for (JavaRegexParser.SequenceContext seq : seqs) {
                branches.add(visitSequence(seq));
            }
            return TrigramQuery.or(branches);
        }

        @Override
        public TrigramQuery visitSequence(JavaRegexParser.SequenceContext ctx) {
            List<JavaRegexParser.QuantifiedContext> items = ctx.quantified();
            if (items.isEmpty()) {
                return TrigramQuery.NONE;
            }
            // Collect consecutive literal characters for n-gram extraction.
            // Everything else ends the current literal run.
            List<TrigramQuery> parts = new ArrayList<>();
            StringBuilder run = new StringBuilder();

            for (JavaRegexParser.QuantifiedContext qc : items) {
                JavaRegexParser.AtomContext atom = qc.atom();
                if (atom == null) {
                    // Standalone quantifier without atom, skip
                    continue;
                }

                boolean hasQuantifier = qc.quantifier() != null;

                // A quantified atom ends the current literal run; only required
                // groups contribute their own trigrams.
                if (hasQuantifier) {
                    flushRun(run, parts);
                    if (isRequired(qc.quantifier()) && atom.group() != null) {
                        TrigramQuery groupResult = visitGroup(atom.group());
                        parts.add(groupResult);
                    }
                    // Quantified literals and optional groups don't contribute to trigrams
                    continue;
                }

                // No quantifier: try to extract a literal character
                Character literalChar = extractLiteralChar(atom);
                if (literalChar != null) {
                    run.append(literalChar.charValue());
                } else {
                    flushRun(run, parts);
                    // Non-literal atom: recurse into groups
                    if (atom.group() != null) {
                        TrigramQuery groupResult = visitGroup(atom.group());
                        parts.add(groupResult);
                    }
                }
            }
            flushRun(run, parts);

            if (parts.isEmpty()) {
                return TrigramQuery.NONE;
            }
            return TrigramQuery.and(parts);
        }

        @Override
        public TrigramQuery visitGroup(JavaRegexParser.GroupContext ctx) {
            JavaRegexParser.GroupTypeContext gt = ctx.groupType();
            if (gt != null) {
                // Skip negative lookahead/lookbehind groups
                if (gt.Exclamation() != null && gt.LessThan() == null) {
                    return TrigramQuery.NONE; // negative lookahead (?!...
                }
                if (gt.Exclamation() != null && gt.LessThan() != null) {
                    return TrigramQuery.NONE; // negative lookbehind (?<!...
                }
                // Skip groups whose type contains a closing parenthesis
                if (gt.CloseParen() != null) {
                    return TrigramQuery.NONE;
                }
            }
            return visit(ctx.alternation());
        }

        private boolean isRequired(JavaRegexParser.QuantifierContext q) {
            if (q.Plus() != null) {
                return true; // +
            }
            if (q.Star() != null) {
                return false; // *
            }
            if (q.Question().size() > 0 && q.Star() == null && q.Plus() == null
                    && q.repetition() == null) {
                return false; // ?
            }
            // A repetition is required unless its minimum is 0
            JavaRegexParser.RepetitionContext rep = q.repetition();
            if (rep != null) {
                List<TerminalNode> digits = rep.Digit();
                if (!digits.isEmpty()) {
                    String firstDigit = digits.get(0).getText();
                    return !"0".equals(firstDigit);
                }
            }
            // Default: required (one occurrence assumed)
            return true;
        }

        private Character extractLiteralChar(JavaRegexParser.AtomContext atom) {
            if (atom.literal() != null) {
                String text = atom.literal().getText();
                return text.charAt(0);
            }
            if (atom.escapedMeta() != null) {
                // escaped metacharacter such as \. or \(
                String text = atom.escapedMeta().getText();
                return text.charAt(1); // strip backslash
            }
            if (atom.escapedBuiltin() != null) {
                String text = atom.escapedBuiltin().getText();
                char code = text.charAt(1); // strip backslash
                switch (code) {
                    case 'n':
                        return '\n';
                    case 't':
                        return '\t';
                    case 'r':
                        return '\r';
                    case 'f':
                        return '\f';
                    case 'a':
                        return '\u0007';
                    case 'e':
                        return '\u001B';
                    default:
                        // a class shorthand such as \d, \w or \s, a boundary or a backreference
                        // matches no fixed character
                        return null;
                }
            }
            if (atom.unicodeEscape() != null) {
                String text = atom.unicodeEscape().getText();
                String hex = text.substring(2); // strip the escape prefix
                try {
                    return (char) Integer.parseInt(hex, 16);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if (atom.hexEscape() != null) {
                String text = atom.hexEscape().getText();
                String hex = text.substring(2); // strip the escape prefix
                try {
                    return (char) Integer.parseInt(hex, 16);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }

        private void flushRun(StringBuilder run, List<TrigramQuery> parts) {
            if (run.length() >= 3) {
                Set<Long> trigrams = new LinkedHashSet<>();
                int[] runes = run.toString().codePoints().toArray();
                for (int i = 0; i <= runes.length - 3; i++) {
                    trigrams.add(Ngram.encode(runes[i], runes[i + 1], runes[i + 2]));
                }
                parts.add(TrigramQuery.leaf(trigrams));
            }
            run.setLength(0);
        }
    }
}
