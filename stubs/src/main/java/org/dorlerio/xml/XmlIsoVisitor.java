// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.xml;

import org.dorlerio.TreeVisitor;
import org.dorlerio.xml.tree.Xml;

public class XmlIsoVisitor<P> extends TreeVisitor<Xml, P> {
}
