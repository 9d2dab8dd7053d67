/*
 * Parse-tree node for rule index 1, routed to visitModule by accept; listener hooks are no-ops.
 */
package io.moderne.serialization.grammar.context;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class ModuleContext extends ParserRuleContext {

    public ModuleContext(ParserRuleContext parent, int invokingState) {
        super(parent, invokingState);
    }

    /**
     * Same value for every ModuleContext, whatever its parent or invoking state.
     */
    @Override
    public final int getRuleIndex() {
        return 1;
    }

    @Override
    public final void enterRule(ParseTreeListener listener) {
    }

    @Override
    public final void exitRule(ParseTreeListener listener) {
    }

    @Override
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // visitModule's result is cast to T unchecked, since the raw ContextVisitor returns
        // Object.
        if (visitor instanceof ContextVisitor) {
            return (T) ((ContextVisitor) visitor).visitModule(this);
        }
        return visitor.visitChildren(this);
    }
}
