/*
 * Parse-tree node for the GCC attribute specifier rule, with no fields of its own beyond what the
 * ParserRuleContext base holds.
 */
package io.moderne.serialization.antlr.rule;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class GccAttributeSpecifierContext extends ParserRuleContext {
  public GccAttributeSpecifierContext(ParserRuleContext parent, int invokingState) {
    super(parent, invokingState);
  }

  @Override
  public final int getRuleIndex() {
    return 6;
  }

  @Override
  public final void enterRule(final ParseTreeListener listener) {
  }

  @Override
  public final void exitRule(final ParseTreeListener listener) {
  }

  @Override
  public final <T> T accept(final ParseTreeVisitor<? extends T> visitor) {
    // The cast to RuleContextVisitor is unchecked, so the result of visitGccAttributeSpecifier is
    // returned as T without a runtime type check.
    if (visitor instanceof RuleContextVisitor) {
      return ((RuleContextVisitor<? extends T>) visitor).visitGccAttributeSpecifier(this);
    } else {
      return visitor.visitChildren(this);
    }
  }
}
