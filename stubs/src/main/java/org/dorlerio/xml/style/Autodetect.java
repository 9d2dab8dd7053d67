// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.xml.style;

import org.dorlerio.style.SampleCountingDetector;
import org.dorlerio.xml.tree.Xml;

public class Autodetect {
    public static Detector detector() {
        return new Detector();
    }

    public static class Detector extends SampleCountingDetector {
        Detector() {
            super("org.dorlerio.xml.Autodetect", Xml.Document.class);
        }
    }
}
