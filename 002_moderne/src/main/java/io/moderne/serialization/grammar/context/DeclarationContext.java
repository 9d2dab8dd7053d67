/*
 * Parse-tree node for rule index 2 whose accept sends a ContextVisitor to visitDeclaration.
 */
package io.moderne.serialization.grammar.context;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class DeclarationContext extends ParserRuleContext {

    public DeclarationContext(ParserRuleContext parent, int invokingState) {
        super(parent, invokingState);
    }

    /**
     * Constant index ANTLR uses to identify this node's rule; it must agree with the parser's rule
     * numbering.
     */
    @Override
    public final int getRuleIndex() {
        return 2;
    }

    @Override
    public final void enterRule(ParseTreeListener listener) {
    }

    @Override
    public final void exitRule(ParseTreeListener listener) {
    }

    @Override
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // The unchecked cast is needed because ContextVisitor is used raw; other visitors just
        // visit the children.
        if (visitor instanceof ContextVisitor) {
            return (T) ((ContextVisitor) visitor).visitDeclaration(this);
        }
        return visitor.visitChildren(this);
    }
}
