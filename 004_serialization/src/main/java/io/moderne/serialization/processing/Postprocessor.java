/*
 * Runs a list of source files through up to three mapping passes and returns the new list. First
 * comes a reference pass, but only when the format version asks for it. Then each file is
 * normalised and finalised. Last, every file is stamped with a build-metadata marker that records
 * the format version. Each pass goes through FileListMapper with the same failure message.
 */
package io.moderne.serialization.processing;

import io.moderne.serialization.LstFormatVersion;
import io.moderne.serialization.antlr.FileListMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.BuildMetadata;

public final class Postprocessor {
    private final LstFormatVersion formatVersion;

    static {
        // Created once when the class loads, before any instance exists; the object is discarded,
        // so only its constructor's effects count.
        new Initializer();
    }

    public List<SourceFile> postprocess(List<SourceFile> sourceFiles) {
        if (formatVersion.requiresBackReferenceSubstitution()) {
            ReferenceVisitor referenceVisitor = new ReferenceVisitor();
            // One visitor serves every file, and its managed references are released only after
            // the whole list has been mapped.
            sourceFiles = FileListMapper.map("Unable to postprocess", sourceFiles, sourceFile -> {
                if (sourceFile instanceof J) {
                    return (SourceFile) referenceVisitor.visit(sourceFile, 0);
                }
                // Non-Java sources only have their markers visited
                return (SourceFile) sourceFile.withMarkers(referenceVisitor.visitMarkers(sourceFile.getMarkers(), 0));
            });
            referenceVisitor.removeAllManagedReferences();
        }

        Normalizer normalizer = new Normalizer();
        FinalizingVisitor finalizingVisitor = new FinalizingVisitor();
        // The normaliser's output feeds the finalising visitor, so finalising always sees
        // normalised trees.
        sourceFiles = FileListMapper.map("Unable to postprocess", sourceFiles, sourceFile ->
                (SourceFile) finalizingVisitor.visit(normalizer.visit(sourceFile, 0), 0));

        Map<String, String> lstFormatMap = new HashMap<>();
        lstFormatMap.put("lstFormatVersion", formatVersion.toString());
        // Built once, so every file shares one marker instance and one random id.
        BuildMetadata lstFormatMarker = new BuildMetadata(Tree.randomId(), lstFormatMap);

        sourceFiles = FileListMapper.map("Unable to postprocess", sourceFiles,
                cu -> (SourceFile) cu.withMarkers(cu.getMarkers().add(lstFormatMarker)));

        return sourceFiles;
    }

    public Postprocessor(LstFormatVersion formatVersion) {
        this.formatVersion = formatVersion;
    }
}
