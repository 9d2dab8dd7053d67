// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.java.style;

import org.dorlerio.style.SampleCountingDetector;
import org.dorlerio.java.tree.J;

public class Autodetect {
    public static Detector detector() {
        return new Detector();
    }

    public static class Detector extends SampleCountingDetector {
        Detector() {
            super("org.dorlerio.java.Autodetect", J.CompilationUnit.class);
        }
    }
}
