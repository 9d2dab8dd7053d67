/*
 * Serializes the files from an Autodetections stream into an LST store, appending a row per file
 * to manifest.csv and rewriting project.properties with weights, versions and dependency
 * resolution time. The V3 format is used when lstVersion, or the ArtifactStore default when it is
 * null, equals 3. An existing V3 store is extended in place; otherwise a full write is done. A
 * read-write lock makes write and update exclusive of each other and of callers holding the read
 * lock.
 */
package io.moderne.cli.parsing;

import io.moderne.cli.config.ArtifactStore;
import io.moderne.cli.config.Versions;
import io.moderne.serialization.LstFormatVersion;
import io.moderne.serialization.TreeSerializer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.marker.LstProvenance;
import org.dorlerio.style.NamedStyles;

public class LstWriter {
    private final String cliVersion;
    private final String astWriteVersion;
    /**
     * Deprecated but still read by buildPluginName for manifest rows and project.properties; the
     * two constructors without a type argument set it to Cli.
     */
    @Deprecated
    private final LstProvenance.Type provenanceType;
    /**
     * Null falls back to ArtifactStore.LST_VERSION; only the value 3 selects the V3 format.
     */
    private final @Nullable Integer lstVersion;
    /**
     * For V3: the directory holding the store ({@code meta.bin}). When null,
     * the output directory is used as the store.
     */
    private final @Nullable Path buildDir;
    private final List<NamedStyles> configuredStyles;

    public LstWriter(@Nullable Integer lstVersion, @Nullable Path buildDir) {
        this(lstVersion, buildDir, Collections.emptyList());
    }

    public LstWriter(@Nullable Integer lstVersion, @Nullable Path buildDir, List<NamedStyles> configuredStyles) {
        this(
            Versions.getCliVersion(),
            Versions.getAstWriteVersion(),
            LstProvenance.Type.Cli,
            lstVersion,
            buildDir,
            configuredStyles
        );
    }

    public LstWriter(String cliVersion, String astWriteVersion, LstProvenance.Type provenanceType,
                     @Nullable Integer lstVersion) {
        this(
            cliVersion,
            astWriteVersion,
            provenanceType,
            lstVersion,
            null,
            Collections.emptyList()
        );
    }

    private LstWriter(String cliVersion, String astWriteVersion, LstProvenance.Type provenanceType,
                      @Nullable Integer lstVersion, @Nullable Path buildDir,
                      List<NamedStyles> configuredStyles) {
        this.cliVersion = cliVersion;
        this.astWriteVersion = astWriteVersion;
        this.provenanceType = provenanceType;
        this.lstVersion = lstVersion;
        this.buildDir = buildDir;
        this.configuredStyles = configuredStyles;
    }

    /**
     * write and update hold the write lock; callers that take getReadLock keep both from running
     * while they read.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();

    public Lock getReadLock() {
        return rwLock.readLock();
    }

    public void write(Autodetections sources, Path projectDir, Path outputPath,
                      @Nullable Long dependencyResolutionTime) throws IOException {
        rwLock.writeLock().lock();
        try {
            writeInternal(sources, projectDir, outputPath, dependencyResolutionTime);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * Writes only the configured styles, without the lock and without touching manifest or
     * properties.
     */
    public void writeConfiguredStyles(Path outputDir) throws IOException {
        if (configuredStyles.isEmpty()) {
            return;
        }
        TreeSerializer.Builder builder = TreeSerializer.builder();
        Integer version = lstVersion != null ? lstVersion : ArtifactStore.LST_VERSION.get();
        if (Integer.valueOf(3).equals(version)) {
            builder.writeVersion(LstFormatVersion.V3);
        }
        TreeSerializer serializer = builder.build();
        for (NamedStyles style : configuredStyles) {
            serializer.writeStyles(style, outputDir);
        }
    }

    /**
     * Applies an in-place update to an already-serialized V3 LST store.
     *
     * @param storeDir     the directory containing the serialized LST
     * @param replacements replacement source files
     * @param additions    new source files to add
     * @param deletions    source files to delete
     */
    public void update(Path storeDir, Map<String, SourceFile> replacements,
                       List<SourceFile> additions, Set<String> deletions) throws IOException {
        // An empty change set returns before locking; unlike write, this always uses V3, whatever
        // lstVersion says.
        if (replacements.isEmpty() && additions.isEmpty() && deletions.isEmpty()) {
            return;
        }

        rwLock.writeLock().lock();
        try {
            TreeSerializer serializer = TreeSerializer.builder()
                    .writeVersion(LstFormatVersion.V3)
                    .build();
            serializer.update(storeDir, replacements, additions, deletions);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    private void writeInternal(Autodetections sources, Path projectDir, Path outputPath,
                               @Nullable Long dependencyResolutionTime) throws IOException {

        // CommonMarkers opens the git repository for this call only, and both resources close
        // together; the manifest is appended to, so repeated writes into one output path
        // accumulate rows.
        try (CommonMarkers commonMarkers = new CommonMarkers(projectDir, cliVersion, astWriteVersion);
             BufferedWriter manifest = Files.newBufferedWriter(
                     outputPath.resolve("manifest.csv"), StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {

            TreeSerializer.Builder serializerBuilder = TreeSerializer.builder();
            // Example: lstVersion null with LST_VERSION 3 gives V3; lstVersion 2 keeps the builder
            // default even if LST_VERSION is 3.
            boolean v3 = Integer.valueOf(3).equals(lstVersion != null ? lstVersion : ArtifactStore.LST_VERSION.get());
            if (v3) {
                serializerBuilder.writeVersion(LstFormatVersion.V3);
            }
            TreeSerializer treeSerializer = serializerBuilder.build();

            // For V3 with a buildDir, the store lives in buildDir; otherwise
            // the store and output directory are the same.
            Path storeDir = v3 && buildDir != null ? buildDir : outputPath;
            // Only a V3 store whose meta.bin already exists is updated in place; every other case
            // does a full write into storeDir.
            boolean v3StoreExists = v3 && Files.exists(storeDir.resolve("meta.bin"));

            // Filled in both branches, but read only by the update branch.
            List<SourceFile> collected = new ArrayList<>();
            try (Stream<SourceFile> markedSourceFiles = sources.detect()
                    .map(commonMarkers::addMarkers)
                    .peek(sourceFile -> {
                        collected.add(sourceFile);
                        try {
                            // One row per file: the path with backslashes turned to slashes and
                            // CSV-escaped, the type from getSourceFileType, the plugin name, the
                            // CLI version and the line count.
                            manifest.write(String.format("%s,%s,%s,%s,%d\n",
                                    escape(sourceFile.getSourcePath().toString().replace('\\', '/')),
                                    getSourceFileType(sourceFile.getClass()),
                                    buildPluginName(),
                                    cliVersion,
                                    LineCounter.count(sourceFile)));
                        } catch (IOException e) {
                            // The lambda cannot throw IOException, so it is wrapped and surfaces
                            // from whatever terminal operation drives the stream.
                            throw new UncheckedIOException(e);
                        }
                    })) {
                if (v3StoreExists) {
                    // Consume to trigger the peek for the manifest and collection
                    markedSourceFiles.forEach(s -> {});
                    // Every file goes in as an addition, with no replacements or deletions.
                    treeSerializer.update(storeDir, Collections.emptyMap(), collected, Collections.emptySet());
                } else {
                    // The serializer drives the stream, so marking, manifest rows, weighing and
                    // style sampling all happen during this call.
                    treeSerializer.write(markedSourceFiles, storeDir);
                }
            }

            // Runs after the stream is consumed, so the detector styles and the weight totals read
            // below are complete.
            for (NamedStyles namedStyles : sources.namedStyles()) {
                treeSerializer.writeStyles(namedStyles, storeDir);
            }
            for (NamedStyles namedStyles : configuredStyles) {
                treeSerializer.writeStyles(namedStyles, storeDir);
            }

            // The times are added only when a new time is given and an earlier project.properties
            // exists: 120 now plus 300 stored gives 420. A missing key counts as 0, and a
            // non-numeric value throws NumberFormatException.
            if (dependencyResolutionTime != null &&
                    outputPath.resolve("project.properties").toFile().exists()) {
                try (InputStream is = Files.newInputStream(outputPath.resolve("project.properties"))) {
                    Properties props = new Properties();
                    props.load(is);
                    dependencyResolutionTime = dependencyResolutionTime + Long.parseLong(
                            props.getOrDefault("dependencyResolutionTime", "0").toString());
                }
            }

            // project.properties is rewritten from scratch in outputPath even when the store lives
            // in buildDir; keys not put here are not carried over.
            try (OutputStream os = Files.newOutputStream(outputPath.resolve("project.properties"))) {
                Properties p = new Properties();
                if (dependencyResolutionTime != null) {
                    p.put("dependencyResolutionTime", Long.toString(dependencyResolutionTime));
                }
                p.put("weight", Long.toString(sources.getWeight()));
                p.put("maxWeight", Long.toString(sources.getMaxWeight()));
                // The path is null when no file had a positive weight, and the key is then left
                // out.
                if (sources.getMaxWeightSourceFile() != null) {
                    p.put("maxWeightSourceFile", sources.getMaxWeightSourceFile());
                }
                p.setProperty("buildPluginName", buildPluginName());
                p.setProperty("buildPluginVersion", cliVersion);
                p.setProperty("astWriteVersion", astWriteVersion);
                p.store(os, null);
            }
        }
    }

    /**
     * Any provenance type not listed throws UnsupportedOperationException, which aborts the write
     * at the first manifest row.
     */
    private String buildPluginName() {
        switch (provenanceType) {
            case Gradle:
                return "modgradle";
            case Maven:
                return "modmaven";
            case Bazel:
                return "bazel";
            case DotNet:
                return "dotnet";
            case Cli:
            case CobolCli:
                return "mod";
            default:
                throw new UnsupportedOperationException("Not supported");
        }
    }

    /**
     * Prefixes enclosing class names for member classes: CompilationUnit nested in J gives
     * J.CompilationUnit, while a top-level class gives just its simple name.
     */
    private static String getSourceFileType(Class<?> clazz) {
        StringBuilder simpleName = new StringBuilder(clazz.getSimpleName());
        while (clazz.isMemberClass()) {
            Class<?> enclosingClass = clazz.getEnclosingClass();
            simpleName.insert(0, enclosingClass.getSimpleName() + ".");
            clazz = clazz.getEnclosingClass();
        }
        return simpleName.toString();
    }

    /**
     * Quotes a field that contains a comma, double quote or single quote and doubles its double
     * quotes, so a"b,c becomes "a""b,c"; other text is returned unchanged.
     */
    private static String escape(String data) {
        if (data.contains(",") || data.contains("\"") || data.contains("'")) {
            data = data.replace("\"", "\"\"");
            return "\"" + data + "\"";
        }
        return data;
    }
}
