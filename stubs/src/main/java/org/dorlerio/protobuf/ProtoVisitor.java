// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.protobuf;

import org.dorlerio.TreeVisitor;
import org.dorlerio.protobuf.tree.Proto;

public class ProtoVisitor<P> extends TreeVisitor<Proto, P> {
}
