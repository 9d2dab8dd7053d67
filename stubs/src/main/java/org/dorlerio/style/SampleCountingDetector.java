// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.style;

import org.dorlerio.SourceFile;
import org.dorlerio.Tree;

/**
 * The stand-in style detectors: each counts the files of its language that it is given and names
 * itself in the styles it builds.
 */
public abstract class SampleCountingDetector {
    private final String name;
    private final Class<? extends SourceFile> sampledType;
    private int sampled;

    protected SampleCountingDetector(String name, Class<? extends SourceFile> sampledType) {
        this.name = name;
        this.sampledType = sampledType;
    }

    public void sample(SourceFile cu) {
        if (sampledType.isInstance(cu)) {
            sampled++;
        }
    }

    public NamedStyles build() {
        return new NamedStyles(Tree.randomId(), name, "Auto-detected",
                "Styles detected from " + sampled + " source files");
    }
}
