/*
 * Holds metadata for an LST directory: source fields from scm.properties, a format version, a
 * serializer version, and a manifest mapping paths to compatibility strings. loadFromDirectory
 * reads manifest.csv, then scm.properties. If scm.properties is absent or loading fails, it
 * detects the format from meta.bin or file headers and keeps only that version and the manifest.
 * checkCompatibility combines a path's manifest entry with the parsed serializer version.
 */
package io.moderne.serialization;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jspecify.annotations.Nullable;
import org.dorlerio.marker.OutdatedSerializer;
import org.dorlerio.maven.tree.Version;

@ToString
@EqualsAndHashCode
public class LstMetadata {
    /**
     * Splits on commas followed by an even number of quotes up to the end of the line, that is,
     * commas outside quoted fields: a,"b,c",d gives a, "b,c" and d.
     */
    private static final Pattern csvSplitPattern = Pattern.compile(",(?=([^\"]*\"[^\"]*\")*[^\"]*$)");

    @Getter
    @Nullable
    private final String origin;
    @Getter
    @Nullable
    private final String path;
    @Getter
    @Nullable
    private final String branch;
    @Getter
    @Nullable
    private final String buildId;
    @Getter
    @Nullable
    private final Long createdAt;
    @Getter
    private final LstFormatVersion formatVersion;
    @Getter
    @Nullable
    private final String serializerVersion;
    /**
     * Parsed once from serializerVersion for checkCompatibility; null when there is no serializer
     * version.
     */
    @Nullable
    private final Version compiledSerializerVersion;
    /**
     * Keyed by the path in each row's second field, with the third field as the compatibility
     * string.
     */
    private final Map<Path, String> manifest;

    @lombok.Builder(builderClassName = "Builder")
    private LstMetadata(@Nullable String origin, @Nullable String path, @Nullable String branch,
                        @Nullable String buildId, @Nullable Long createdAt, LstFormatVersion lstVersion,
                        @Nullable String serializerVersion, Map<Path, String> manifest) {
        this.origin = origin;
        this.path = path;
        this.branch = branch;
        this.buildId = buildId;
        this.createdAt = createdAt;
        this.formatVersion = lstVersion;
        this.serializerVersion = serializerVersion;
        this.compiledSerializerVersion = serializerVersion != null ? new Version(serializerVersion) : null;
        this.manifest = manifest;
    }

    /**
     * An IOException, or a non-numeric created value, is swallowed and leads to the detection
     * fallback, which drops any scm values already read.
     */
    static LstMetadata loadFromDirectory(Path lstDirectory) {
        Map<Path, String> manifest = new HashMap<>();
        Path manifestPath = lstDirectory.resolve("manifest.csv");
        try {
            if (Files.isRegularFile(manifestPath)) {
                List<String> entries = Files.readAllLines(manifestPath);
                for (int i = 0; i < entries.size(); i++) {
                    if (i != 0) { // Skip the header line
                        String line = entries.get(i);
                        // Each row needs at least three fields, path second and compatibility
                        // string third; further fields are ignored.
                        String[] fields = csvSplitPattern.split(line);
                        for (int j = 0; j < fields.length; j++) {
                            // Strips the surrounding quotes, then unescapes doubled quotes: "a""b"
                            // becomes a"b. An empty field (the plugin's row when MODERNE_CLI is
                            // empty) has none.
                            if (fields[j].length() > 1 && fields[j].charAt(0) == '"' && fields[j].charAt(fields[j].length() - 1) == '"') {
                                fields[j] = fields[j].substring(1, fields[j].length() - 1);
                            }
                            fields[j] = fields[j].replace("\"\"", "\"");
                        }
                        // A repeated path keeps the value from the last row.
                        manifest.put(Paths.get(fields[1]), fields[2]);
                    }
                }
            }
            Path scmPath = lstDirectory.resolve("scm.properties");
            if (Files.isRegularFile(scmPath)) {
                Properties properties = new Properties();
                try (BufferedReader reader = Files.newBufferedReader(scmPath)) {
                    properties.load(reader);
                    // Values are trimmed, and absent keys stay null.
                    String origin = Optional.ofNullable(properties.get("origin")).map(Object::toString).map(String::trim).orElse(null);
                    String path = Optional.ofNullable(properties.get("path")).map(Object::toString).map(String::trim).orElse(null);
                    String branch = Optional.ofNullable(properties.get("branch")).map(Object::toString).map(String::trim).orElse(null);
                    String buildId = Optional.ofNullable(properties.get("buildId")).map(Object::toString).map(String::trim).orElse(null);
                    // A non-numeric value throws NumberFormatException, which sends loading to the
                    // format-detection fallback.
                    Long createdAt = Optional.ofNullable(properties.get("created")).map(Object::toString).map(String::trim).map(Long::parseLong).orElse(null);
                    LstFormatVersion formatVersion = Optional.ofNullable(properties.get("lstFormatVersion")).map(Object::toString).map(String::trim).map(LstFormatVersion::fromString).orElse(LstFormatVersion.V2); // Default to V2
                    // serializerVersion wins; otherwise buildPluginVersion is used with one
                    // leading v removed, so v1.2.3 becomes 1.2.3.
                    String serializerVersion = Optional.ofNullable(properties.get("serializerVersion")).map(Object::toString).map(String::trim).orElseGet(() -> {
                        return Optional.ofNullable(properties.get("buildPluginVersion")).map(Object::toString).map(String::trim).map(s -> {
                            if (s.startsWith("v")) {
                                return s.substring(1);
                            }
                            return s;
                        }).orElse(null);
                    });
                    return new LstMetadata(origin, path, branch, buildId, createdAt, formatVersion, serializerVersion, manifest);
                }
            }
        } catch (IOException | NumberFormatException ignored) {
        }
        
        // Fallback: detect format version from file magic headers/presence
        LstFormatVersion formatVersion = detectFormatVersion(lstDirectory);
        
        // Keeps only the version and the manifest, which may still hold entries read before a
        // failure.
        return LstMetadata.builder().lstVersion(formatVersion).manifest(manifest).build();
    }

    private static LstFormatVersion detectFormatVersion(Path lstDirectory) {
        // The presence of meta.bin alone means V3; its contents are not checked.
        if (Files.exists(lstDirectory.resolve("meta.bin"))) {
            return LstFormatVersion.V3;
        }
        byte[] magic = {'L', 'S', 'T', '3'};
        try {
            try (Stream<Path> stream = Files.list(lstDirectory)) {
                // Only .lst and .ast files are checked; the first whose first read returns four
                // bytes equal to LST3 decides V3, and a shorter read counts as no match.
                for (Path file : (Iterable<Path>) stream
                        .filter(p -> {
                            String name = p.getFileName().toString();
                            return name.endsWith(".lst") || name.endsWith(".ast");
                        })
                        ::iterator) {
                    try (InputStream is = Files.newInputStream(file)) {
                        byte[] header = new byte[4];
                        if (is.read(header) == 4 &&
                                header[0] == magic[0] && header[1] == magic[1] &&
                                header[2] == magic[2] && header[3] == magic[3]) {
                            return LstFormatVersion.V3;
                        }
                    } catch (IOException ignored) {
                        // Continue checking other files
                    }
                }
            }
        } catch (IOException ignored) {
            // Directory listing failed, fall back to V2
        }
        // Reached when no file matches or the listing fails.
        return LstFormatVersion.V2;
    }

    /**
     * With an empty manifest and no serializer version, checkCompatibility returns empty for every
     * path.
     */
    public static LstMetadata defaults() {
        return builder().lstVersion(LstFormatVersion.V2).manifest(Collections.emptyMap()).build();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Returns a new LstMetadata with the specified format version.
     */
    public LstMetadata withFormatVersion(LstFormatVersion formatVersion) {
        // Shares the same manifest map instance instead of copying it.
        return new LstMetadata(origin, path, branch, buildId, createdAt, formatVersion, serializerVersion, manifest);
    }

    /**
     * Returns a new LstMetadata with the specified serializer version.
     */
    public LstMetadata withSerializerVersion(String serializerVersion) {
        // Goes through the constructor, so compiledSerializerVersion is parsed again from the new
        // value.
        return new LstMetadata(origin, path, branch, buildId, createdAt, formatVersion, serializerVersion, manifest);
    }

    /**
     * Empty when there is no parsed serializer version or no manifest entry equal to this exact
     * Path; a null checker from CompatibilityChecker.of also gives empty.
     */
    public Optional<OutdatedSerializer> checkCompatibility(Path path) {
        String compatibilityString = manifest.get(path);
        if (compiledSerializerVersion == null || compatibilityString == null) {
            return Optional.empty();
        }

        CompatibilityChecker checker = CompatibilityChecker.of(compatibilityString, path);

        return Optional.ofNullable(checker).flatMap(i -> i.check(compiledSerializerVersion));
    }
}
