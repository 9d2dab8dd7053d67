// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.scala.style;

import org.dorlerio.style.SampleCountingDetector;
import org.dorlerio.scala.tree.S;

public class Autodetect {
    public static Detector detector() {
        return new Detector();
    }

    public static class Detector extends SampleCountingDetector {
        Detector() {
            super("org.dorlerio.scala.Autodetect", S.CompilationUnit.class);
        }
    }
}
