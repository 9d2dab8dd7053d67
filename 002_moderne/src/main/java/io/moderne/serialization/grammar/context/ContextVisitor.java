/*
 * Visitor contract with one callback per context type; contexts such as ClassContext cast a
 * visitor to this interface in accept and call the matching method, so implementers must supply
 * all nineteen.
 */
package io.moderne.serialization.grammar.context;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * T is each callback's result type, shared with ParseTreeVisitor's visitChildren fallback.
 */
public interface ContextVisitor<T> extends ParseTreeVisitor<T> {

    T visitProgram(ProgramContext ctx);

    T visitModule(ModuleContext ctx);

    T visitDeclaration(DeclarationContext ctx);

    T visitExpression(ExpressionContext ctx);

    T visitType(TypeContext ctx);

    T visitLiteral(LiteralContext ctx);

    T visitArgument(ArgumentContext ctx);

    T visitImport(ImportContext ctx);

    T visitField(FieldContext ctx);

    T visitParameter(ParameterContext ctx);

    T visitClass(ClassContext ctx);

    T visitBlock(BlockContext ctx);

    T visitAnnotation(AnnotationContext ctx);

    T visitIdentifier(IdentifierContext ctx);

    T visitMethod(MethodContext ctx);

    T visitReturn(ReturnContext ctx);

    T visitThrow(ThrowContext ctx);

    T visitIf(IfContext ctx);

    T visitLoop(LoopContext ctx);
}
