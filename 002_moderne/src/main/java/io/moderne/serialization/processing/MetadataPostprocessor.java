/*
 * Runs after deserialization. Each file goes through the BackReferenceResolver, then a
 * ResolutionResultCopier, both shared across the whole list, so references can resolve to results
 * from earlier files. Every file then gets the same BuildMetadata marker.
 */
package io.moderne.serialization.processing;

import io.moderne.serialization.LstMetadata;
import io.moderne.serialization.dedup.ResolutionResultCopier;
import io.moderne.serialization.internal.ListMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.marker.BuildMetadata;

/**
 * The MetadataPostprocessor processes a List of {@link SourceFile} after deserialization has completed.
 * <p>
 * It resolves {@link io.moderne.serialization.BackReference} instances to their counterpart
 * {@link org.dorlerio.maven.tree.MavenResolutionResult} instances and adds a {@link BuildMetadata} marker
 * to every source file.
 */
@RequiredArgsConstructor
public final class MetadataPostprocessor {

    private final LstMetadata metadata;

    public List<SourceFile> postprocess(List<SourceFile> sourceFiles) {
        List<SourceFile> sources = sourceFiles;
        BackReferenceResolver resolver = new BackReferenceResolver();
        ResolutionResultCopier postprocessingVisitor = new ResolutionResultCopier();
        sources = ListMapper.map("Unable to postprocess", sources,
                file -> (SourceFile) postprocessingVisitor.visit(resolver.visit(file, 0), 0));
        // serializerVersion is added when set, and createdAt only when both are set; e.g. a null
        // version with a set date gives an empty map, yet the marker is still added.
        Map<String, String> metadata = new HashMap<>();
        if (this.metadata.getSerializerVersion() != null) {
            metadata.put("serializerVersion", this.metadata.getSerializerVersion());
            if (this.metadata.getCreatedAt() != null) {
                metadata.put("createdAt", this.metadata.getCreatedAt().toString());
            }
        }
        BuildMetadata marker = new BuildMetadata(Tree.randomId(), metadata);
        // One marker instance, with one random id, is shared by every file.
        sources = ListMapper.map("Unable to postprocess", sources, m -> m.withMarkers(m.getMarkers().add(marker)));
        return sources;
    }
}
