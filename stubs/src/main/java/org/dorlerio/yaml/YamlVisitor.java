// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.yaml;

import org.dorlerio.TreeVisitor;
import org.dorlerio.yaml.tree.Yaml;

public class YamlVisitor<P> extends TreeVisitor<Yaml, P> {
}
