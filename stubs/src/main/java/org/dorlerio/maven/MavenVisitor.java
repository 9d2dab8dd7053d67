// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.maven;

import org.dorlerio.TreeVisitor;
import org.dorlerio.xml.tree.Xml;

/**
 * Visits a file's markers, where Maven keeps its resolution results.
 */
public class MavenVisitor<P> extends TreeVisitor<Xml, P> {
}
