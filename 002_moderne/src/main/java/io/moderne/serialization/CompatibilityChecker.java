package io.moderne.serialization;

import java.nio.file.Path;
import java.util.Optional;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Tree;
import org.dorlerio.marker.OutdatedSerializer;
import org.dorlerio.maven.tree.Version;

/**
 * Reads a manifest's compatibility entry: the lowest serializer version that can read the file.
 */
final class CompatibilityChecker {
    private final Version minimumSerializerVersion;

    private CompatibilityChecker(Version minimumSerializerVersion) {
        this.minimumSerializerVersion = minimumSerializerVersion;
    }

    /**
     * Null when the entry is blank, so any serializer may read the file.
     */
    static @Nullable CompatibilityChecker of(String compatibility, Path path) {
        return compatibility.trim().isEmpty() ? null : new CompatibilityChecker(new Version(compatibility.trim()));
    }

    Optional<OutdatedSerializer> check(Version serializerVersion) {
        if (serializerVersion.compareTo(minimumSerializerVersion) >= 0) {
            return Optional.empty();
        }
        return Optional.of(new OutdatedSerializer(Tree.randomId(), minimumSerializerVersion.toString(), serializerVersion.toString()));
    }
}
