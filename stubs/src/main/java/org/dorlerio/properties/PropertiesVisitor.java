// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.properties;

import org.dorlerio.TreeVisitor;
import org.dorlerio.properties.tree.Properties;

public class PropertiesVisitor<P> extends TreeVisitor<Properties, P> {
}
