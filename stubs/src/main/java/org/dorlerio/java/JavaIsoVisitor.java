// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.java;

/**
 * A Java visitor whose visits return the kind of node they were given (the stand-in's nodes are
 * rebuilt with their own {@code with} copies, so every visit already does).
 */
public class JavaIsoVisitor<P> extends JavaVisitor<P> {
}
