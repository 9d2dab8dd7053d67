// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.docker;

import org.dorlerio.TreeVisitor;
import org.dorlerio.docker.tree.Docker;

public class DockerVisitor<P> extends TreeVisitor<Docker, P> {
}
