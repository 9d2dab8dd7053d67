// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.json;

import org.dorlerio.TreeVisitor;
import org.dorlerio.json.tree.Json;

public class JsonVisitor<P> extends TreeVisitor<Json, P> {
}
