/*
 * Serializes source files to compressed Smile-encoded LST files and reads them back, through one
 * Jackson mapper configured at construction. A read detects the compressor from the stream,
 * deserializes, then applies metadata post-processing, timing each phase into the meter registry.
 * A stream write splits files into segment artifacts in a directory while sampling Java, Kotlin
 * and XML formatting. After the stream is consumed, it writes the detected styles beside them. The
 * Builder supplies the defaults, and a V3 write version or a store update is refused.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.type.LogicalType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.dataformat.smile.SmileGenerator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;

import io.moderne.serialization.json.PathModule;
import io.moderne.serialization.json.TolerantDeserializationModule;
import io.moderne.serialization.json.WeakReferenceModule;
import io.moderne.serialization.processing.MetadataPostprocessor;
import io.moderne.serialization.processing.Preprocessor;
import io.moderne.serialization.reader.UuidSeedModule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.MetricsHelper;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.java.style.Autodetect;
import org.dorlerio.java.tree.J;
import org.dorlerio.kotlin.tree.K;
import org.dorlerio.style.NamedStyles;

public class TreeSerializer {
    private final ObjectMapper mapper;
    private final MeterRegistry meterRegistry;
    /**
     * Taken from the metadata and handed to the Preprocessor; writeVersion is separate and only
     * decides whether writes are refused.
     */
    private final LstFormatVersion lstFormatVersion;
    private final LstMetadata lstMetadata;
    private final LstFormatVersion writeVersion;
    private final int segmentSize;
    /**
     * The same instance is registered on the mapper and used by getNextUUID, so both draw from one
     * sequence.
     */
    private final UuidSeedModule uuidGenerator;

    private TreeSerializer(MeterRegistry meterRegistry, @Nullable ClassLoader classLoader, StreamReadConstraints streamReadConstraints,
                           StreamWriteConstraints streamWriteConstraints, boolean omitUuidOnSerialization, LstMetadata lstMetadata,
                           long uuidSeed, int segmentSize, LstFormatVersion writeVersion) {
        this.meterRegistry = meterRegistry;
        this.lstFormatVersion = lstMetadata.getFormatVersion();
        this.lstMetadata = lstMetadata;
        this.writeVersion = writeVersion;
        this.segmentSize = segmentSize;
        this.uuidGenerator = new UuidSeedModule(omitUuidOnSerialization, uuidSeed);

        // Shared string values let Smile write repeated strings as back-references instead of
        // repeating them in full.
        SmileFactory smileFactory = SmileFactory.builder()
                .streamReadConstraints(streamReadConstraints)
                .streamWriteConstraints(streamWriteConstraints)
                .enable(SmileGenerator.Feature.CHECK_SHARED_STRING_VALUES)
                .build();

        // Transient fields are skipped, subtypes may deserialize without a type id, unknown
        // properties are ignored, and writes leave the caller's stream open so the
        // try-with-resources in write closes it. Null fields are omitted.
        ObjectMapper mapper = JsonMapper.builder(smileFactory)
                .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
                .configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true)
                .disable(MapperFeature.REQUIRE_TYPE_ID_FOR_SUBTYPES)
                .build()
                .registerModule(new PathModule())
                .registerModule(new ParameterNamesModule())
                .registerModule(uuidGenerator)
                .registerModule(new WeakReferenceModule())
                .registerModule(new JavaTimeModule())
                .registerModule(new TolerantDeserializationModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // An empty string in place of a collection reads as null, and blank strings count as
        // empty.
        mapper.coercionConfigFor(LogicalType.Collection)
                .setCoercion(CoercionInputShape.EmptyString, CoercionAction.AsNull)
                .setAcceptBlankAsEmpty(true);

        // Without a class loader, the default type factory resolves class names.
        if (classLoader != null) {
            mapper.setTypeFactory(TypeFactory.defaultInstance().withClassLoader(classLoader));
        }

        // Serialization goes through fields only: getters are invisible and only public creators
        // are used.
        this.mapper = mapper.setVisibility(mapper.getSerializationConfig().getDefaultVisibilityChecker()
                .withCreatorVisibility(JsonAutoDetect.Visibility.PUBLIC_ONLY)
                .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                .withFieldVisibility(JsonAutoDetect.Visibility.ANY));
    }

    public long getNextUUID() {
        return uuidGenerator.getNextUUID();
    }

    /**
     * SneakyThrows lets checked Jackson and compression exceptions leave undeclared.
     */
    @lombok.SneakyThrows
    public List<SourceFile> read(InputStream is) {
        Timer.Sample sample = Timer.start();
        String compressor = "unknown";
        // The factory detects the compressor from the stream's leading bytes, which needs mark
        // support, hence the BufferedInputStream.
        try (CompressorInputStream compressorInputStream = new CompressorStreamFactory().createCompressorInputStream(new BufferedInputStream(is))) {
            // Starting at "unknown" means the error timer still has a compressor tag when
            // detection itself fails.
            compressor = compressorInputStream.getClass().getSimpleName();
            List<SourceFile> sourceFiles = mapper.readValue(compressorInputStream, new SourceFileListTypeReference(this));

            sample.stop(MetricsHelper.successTags(Timer.builder("moderne.ast.load").tag("compressor", compressor)).register(meterRegistry));

            // The sample is restarted, so the load timer excludes post-processing time.
            sample = Timer.start();
            List<SourceFile> postProcessedSources = new MetadataPostprocessor(lstMetadata).postprocess(sourceFiles);
            sample.stop(Timer.builder("moderne.ast.postprocess").register(meterRegistry));

            return postProcessedSources;
        } catch (Throwable t) {
            // A failure in post-processing is also recorded under moderne.ast.load, timed from the
            // restarted sample.
            sample.stop(MetricsHelper.errorTags(Timer.builder("moderne.ast.load").tag("compressor", compressor), t).register(meterRegistry));
            throw t;
        }
    }

    public List<File> write(Stream<SourceFile> sourceFileStream, Path lstTmp, CompressionAlgorithm... compressionAlgorithms) {
        // With this overload each segment is named with a random UUID plus ".lst".
        return write(sourceFileStream, lstTmp, () -> UUID.randomUUID() + ".lst", compressionAlgorithms);
    }

    public List<File> write(Stream<SourceFile> sourceFileStream, Path lstTmp, Supplier<String> serializedArtifactName, CompressionAlgorithm... compressionAlgorithms) {
        // Checked before creating the directory, so a V3 writer leaves no directory behind.
        requireV2Write();
        if (!Files.exists(lstTmp) && !lstTmp.toFile().mkdirs()) {
            throw new UncheckedIOException(new IOException("Unable to write LSTs to " + lstTmp));
        }

        List<File> serializedLstFiles = new ArrayList<>();

        Autodetect.Detector javaAutodetect = Autodetect.detector();
        org.dorlerio.kotlin.style.Autodetect.Detector kotlinAutodetect = org.dorlerio.kotlin.style.Autodetect.detector();
        org.dorlerio.xml.style.Autodetect.Detector xmlAutodetect = org.dorlerio.xml.style.Autodetect.detector();

        sourceFileStream
                .peek(s -> {
                    // Kotlin is checked first, so a source matching both types is sampled only as
                    // Kotlin.
                    if (s instanceof K.CompilationUnit) {
                        kotlinAutodetect.sample(s);
                    } else if (s instanceof J.CompilationUnit) {
                        javaAutodetect.sample(s);
                    }
                })
                .peek(xmlAutodetect::sample)
                .collect(new SegmentCollector(segmentSize, sources -> {
                    // The supplier is called once per segment, so it must give distinct names or
                    // later segments overwrite earlier ones.
                    File serializedArtifact = lstTmp.resolve(serializedArtifactName.get()).toFile();
                    try {
                        // A null JavaTypeVariants is passed to the Preprocessor. The list write
                        // rejects more than 200 files, matching the default segmentSize of 200.
                        write(sources, null, serializedArtifact, compressionAlgorithms);
                    } catch (Exception e) {
                        // write(List, ...) throws IOException without declaring it
                        if (e instanceof IOException) {
                            // Only IOException is wrapped; any other exception is rethrown
                            // unchanged.
                            throw new UncheckedIOException((IOException) e);
                        }
                        throw e;
                    }
                    // An artifact is added only after its write succeeds, so the list follows
                    // segment order.
                    serializedLstFiles.add(serializedArtifact);
                }));

        // Styles can only be built once the stream has been fully consumed. Each goes to
        // "<name>.styles" in the same directory.
        writeStyles(javaAutodetect.build(), lstTmp);
        writeStyles(kotlinAutodetect.build(), lstTmp);
        writeStyles(xmlAutodetect.build(), lstTmp);

        return serializedLstFiles;
    }

    @lombok.SneakyThrows
    public void write(List<SourceFile> sourceFiles, @Nullable JavaTypeVariants javaTypeVariants, File outputFile, CompressionAlgorithm... compressionAlgorithms) {
        // The Preprocessor is built before the size check, so an oversized list still constructs
        // it.
        Preprocessor preprocessor = new Preprocessor(javaTypeVariants, lstFormatVersion);
        if (sourceFiles.size() > 200) {
            throw new IllegalArgumentException("Use write(Stream, Path, ..) instead.");
        }

        // Resources close in reverse order, so the compressor finishes its output before the
        // buffer flushes and the file closes.
        try (OutputStream fos = Files.newOutputStream(outputFile.toPath());
             OutputStream os = new BufferedOutputStream(fos);
             OutputStream ts = CompressionAlgorithm.compressor(compressionAlgorithms, os)) {
            List<SourceFile> sourceFilesForSerialization = preprocessor.preprocess(sourceFiles);
            // Written with the element type, so each file carries its class id for read.
            mapper.writerFor(new SourceFileListTypeReference(this)).writeValue(ts, sourceFilesForSerialization);
        }
    }

    public void writeStyles(NamedStyles styles, Path lstTmp) {
        File stylesFile = lstTmp.resolve(styles.getName() + ".styles").toFile();
        try {
            // An existing file with the same style name is overwritten.
            mapper.writeValue(stylesFile, styles);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public NamedStyles readStyles(File stylesFile) {
        try {
            return mapper.readValue(stylesFile, NamedStyles.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The store's iterators hold style files as paths, so they read them through this overload.
     */
    public NamedStyles readStyles(Path stylesFile) {
        return readStyles(stylesFile.toFile());
    }

    /**
     * Applies replacements, additions and deletions to a V3 store in place.
     */
    public void update(Path storeDir, Map<String, SourceFile> replacements, List<SourceFile> additions, Set<String> deletions) {
        // Every call throws, whatever the arguments.
        throw new UnsupportedOperationException("The V3 LST store is not in this build, so " + storeDir + " can't be updated");
    }

    private void requireV2Write() {
        // Only V3 is refused; any other write version passes.
        if (writeVersion == LstFormatVersion.V3) {
            throw new UnsupportedOperationException("The V3 LST store is not in this build; LSTs are written as V2");
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public static class Builder {
        private @Nullable ClassLoader classLoader;

        public Builder meterRegistry(MeterRegistry meterRegistry) {
            this.meterRegistry = meterRegistry;
            return this;
        }

        public Builder classLoader(@Nullable ClassLoader classLoader) {
            this.classLoader = classLoader;
            return this;
        }

        /**
         * Defaults to the global registry, so timers are shared process-wide unless another
         * registry is set.
         */
        private MeterRegistry meterRegistry = Metrics.globalRegistry;
        private boolean omitUuidOnSerialization = true;
        /**
         * An Integer.MAX_VALUE number length sets no practical limit; a 10,000 nesting depth
         * allows deep trees.
         */
        private StreamReadConstraints streamReadConstraints = StreamReadConstraints.builder()
            .maxNumberLength(Integer.MAX_VALUE)
            .maxNestingDepth(10_000)
            .build();
        private StreamWriteConstraints streamWriteConstraints = StreamWriteConstraints.builder()
            .maxNestingDepth(10_000)
            .build();
        private int segmentSize = 200;
        private long uuidSeed = Long.MIN_VALUE;
        private LstMetadata lstMetadata = LstMetadata.defaults();
        private LstFormatVersion writeVersion = LstFormatVersion.V2;

        /**
         * The segment size to use. Defaults to 200.
         * @param segmentSize The segment size.
         * @return This object
         */
        public Builder segmentSize(int segmentSize) {
            this.segmentSize = segmentSize;
            return this;
        }

        /**
         * Configure the constraints used when reading. Defaults to allowing numbers of up to Integer.MAX_VALUE
         * characters and a maximum nesting depth of 10,000.
         * @param streamReadConstraints Constraints defining the maximum nesting depth and length of a StreamRead Element
         * @return This object
         */
        public Builder streamReadConstraints(StreamReadConstraints streamReadConstraints) {
            this.streamReadConstraints = streamReadConstraints;
            return this;
        }

        /**
         * Configure the constraints used when writing. Defaults to a maximum nesting depth of 10,000.
         * @param streamWriteConstraints Constraints defining the maximum nesting depth of a StreamWrite Element
         * @return This object
         */
        public Builder streamWriteConstraints(StreamWriteConstraints streamWriteConstraints) {
            this.streamWriteConstraints = streamWriteConstraints;
            return this;
        }

        /**
         * When set to true, UUIDs are omitted on serialization. Defaults to true.
         * @param omitUuidOnSerialization The change to this setting.
         * @return This object
         */
        public Builder omitUuidOnSerialization(boolean omitUuidOnSerialization) {
            this.omitUuidOnSerialization = omitUuidOnSerialization;
            return this;
        }

        /**
         * Used as the seed for supplying UUIDs. Defaults to Long.MIN_VALUE.
         * @param seed The start of the UUID seed.
         * @return This object
         */
        public Builder uuidSeed(long seed) {
            this.uuidSeed = seed;
            return this;
        }

        public Builder lstVersion(LstFormatVersion version) {
            // Changes only the format version in the current metadata. A later lstMetadata call
            // replaces the whole metadata and discards this, so call order matters.
            lstMetadata = lstMetadata.withFormatVersion(version);
            return this;
        }

        public Builder serializerVersion(String version) {
            lstMetadata = lstMetadata.withSerializerVersion(version);
            return this;
        }

        /**
         * The LST metadata to use.
         * @param metadata The metadata.
         * @return This object
         */
        public Builder lstMetadata(LstMetadata metadata) {
            this.lstMetadata = metadata;
            return this;
        }

        /**
         * The version to be used when writing a LST object. Defaults to LstFormatVersion.V2.
         *
         * @param version The format version.
         * @return This object
         */
        public Builder writeVersion(LstFormatVersion version) {
            this.writeVersion = version;
            return this;
        }

        /**
         * Each call builds a new serializer with its own mapper and UUID sequence, starting from
         * uuidSeed.
         */
        public TreeSerializer build() {
            return new TreeSerializer(
                    meterRegistry,
                    classLoader,
                    streamReadConstraints,
                    streamWriteConstraints,
                    omitUuidOnSerialization,
                    lstMetadata,
                    uuidSeed, segmentSize, writeVersion);
        }
    }
}
