// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.hcl;

import org.dorlerio.TreeVisitor;
import org.dorlerio.hcl.tree.Hcl;

public class HclVisitor<P> extends TreeVisitor<Hcl, P> {
}
