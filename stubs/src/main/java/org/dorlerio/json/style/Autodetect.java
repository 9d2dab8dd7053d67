// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.json.style;

import org.dorlerio.style.SampleCountingDetector;
import org.dorlerio.json.tree.Json;

public class Autodetect {
    public static Detector detector() {
        return new Detector();
    }

    public static class Detector extends SampleCountingDetector {
        Detector() {
            super("org.dorlerio.json.Autodetect", Json.Document.class);
        }
    }
}
