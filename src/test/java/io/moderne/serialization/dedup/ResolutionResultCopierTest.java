/*
 * Checks that one ResolutionResultCopier reused across documents copies each Maven resolution
 * result marker once. Links between results are repointed at the copies, including the
 * root-to-module-to-root cycle.
 */
package io.moderne.serialization.dedup;

import org.dorlerio.SourceFile;
import org.dorlerio.marker.Markers;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.maven.tree.Pom;
import org.dorlerio.xml.tree.Xml;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.dorlerio.Tree.randomId;
import static org.junit.jupiter.api.Assertions.*;

class ResolutionResultCopierTest {

    /**
     * Every result gets group g, version 1 and no requested dependencies; only the artifact id and
     * parent vary.
     */
    static MavenResolutionResult result(String artifactId, MavenResolutionResult parent) {
        return new MavenResolutionResult(randomId(), 7, new Pom("g", artifactId, "1", List.of()), null, parent,
                Map.of(), null, List.of(), Map.of());
    }

    static MavenResolutionResult markerOf(SourceFile file) {
        return file.getMarkers().findFirst(MavenResolutionResult.class).orElseThrow();
    }

    @Test
    void sharedAndCyclicResultsAreCopiedOnce() {
        MavenResolutionResult root = result("root", null);
        MavenResolutionResult module = result("module", root);
        // Adding module to root's modules closes the cycle root -> module -> root.
        root.unsafeSetModules(List.of(module));
        ResolutionResultCopier copier = new ResolutionResultCopier();

        // The same copier visits both documents, so the module copy made while copying root's
        // modules is found again when the module's own pom is visited.
        SourceFile rootPom = (SourceFile) copier.visit(new Xml.Document(randomId(), Path.of("pom.xml"), Markers.build(List.of(root))), 0);
        SourceFile modulePom = (SourceFile) copier.visit(new Xml.Document(randomId(), Path.of("m/pom.xml"), Markers.build(List.of(module))), 0);

        MavenResolutionResult rootCopy = markerOf(rootPom);
        MavenResolutionResult moduleCopy = markerOf(modulePom);
        assertNotSame(root, rootCopy);
        assertNull(rootCopy.getManagedReference());
        // The copy keeps the original Pom instance, so only the result objects are duplicated.
        assertSame(root.getPom(), rootCopy.getPom());
        assertSame(moduleCopy, rootCopy.getModules().get(0));
        assertSame(rootCopy, moduleCopy.getParent());
    }
}
