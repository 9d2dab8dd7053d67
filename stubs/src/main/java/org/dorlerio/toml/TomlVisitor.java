// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.toml;

import org.dorlerio.TreeVisitor;
import org.dorlerio.toml.tree.Toml;

public class TomlVisitor<P> extends TreeVisitor<Toml, P> {
}
