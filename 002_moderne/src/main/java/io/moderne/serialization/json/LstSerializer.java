/*
 * Reads and writes lists of source files as Smile-encoded Jackson data. Compression is detected on
 * read and chosen by the caller on write. The constructor builds one ObjectMapper with the
 * project's modules and field-based visibility, and every method shares it. read times parsing and
 * postprocessing separately. readSourceFiles parses the top-level array one element at a time, so
 * a failing element becomes a Quark with a DeserializationError marker instead of aborting the
 * read. write runs the Preprocessor before serializing, and NamedStyles go through the same
 * mapper.
 */
package io.moderne.serialization.json;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.CoercionAction;
import com.fasterxml.jackson.databind.cfg.CoercionInputShape;
import com.fasterxml.jackson.databind.cfg.ConstructorDetector;
import com.fasterxml.jackson.databind.deser.BeanDeserializerFactory;
import com.fasterxml.jackson.databind.deser.DefaultDeserializationContext;
import com.fasterxml.jackson.databind.deser.UnresolvedForwardReference;
import com.fasterxml.jackson.databind.type.LogicalType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.dataformat.smile.SmileFactory;
import com.fasterxml.jackson.dataformat.smile.SmileGenerator;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;
import io.moderne.serialization.CompressionAlgorithm;
import io.moderne.serialization.JavaTypeVariants;
import io.moderne.serialization.LstMetadata;
import io.moderne.serialization.internal.FormatModule;
import io.moderne.serialization.internal.LstDeserializationContext;
import io.moderne.serialization.internal.MarkerModule;
import io.moderne.serialization.internal.RandomIdSource;
import io.moderne.serialization.internal.StyleModule;
import io.moderne.serialization.internal.TypeModule;
import io.moderne.serialization.processing.MetadataPostprocessor;
import io.moderne.serialization.processing.Preprocessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.compress.compressors.CompressorInputStream;
import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.internal.MetricsHelper;
import org.dorlerio.marker.DeserializationError;
import org.dorlerio.marker.Marker;
import org.dorlerio.marker.Markers;
import org.dorlerio.quark.Quark;
import org.dorlerio.style.NamedStyles;

/**
 * LstSerializer provides centralized access to an {@link ObjectMapper} instance configured with support for {@link SourceFile} serialization.
 */
public final class LstSerializer {
    /**
     * Configured once in the constructor and used by read, write and both styles methods.
     */
    private final ObjectMapper mapper;
    /**
     * The same instance is registered as a module on mapper, so nextId and the mapper share one
     * source.
     */
    private final RandomIdSource idSource;

    public LstSerializer(@Nullable ClassLoader classLoader, StreamReadConstraints streamReadConstraints,
                         StreamWriteConstraints streamWriteConstraints, boolean omitUuidOnSerialization, long uuidSeed) {
        // Built first because the mapper chain below registers this instance as a module;
        // omitUuidOnSerialization and uuidSeed are only passed through.
        this.idSource = new RandomIdSource(omitUuidOnSerialization, uuidSeed);
        // Smile is Jackson's binary JSON format; CHECK_SHARED_STRING_VALUES lets the generator
        // write a repeated short string value as a back-reference to an earlier occurrence instead
        // of writing it again.
        SmileFactory factory = SmileFactory.builder()
                .streamReadConstraints(streamReadConstraints)
                .streamWriteConstraints(streamWriteConstraints)
                .enable(SmileGenerator.Feature.CHECK_SHARED_STRING_VALUES)
                .build();
        // The mapper copies this blueprint context for each read; readSourceFiles casts its
        // per-read instance back to LstDeserializationContext, which depends on this choice.
        LstDeserializationContext ctx = new LstDeserializationContext(BeanDeserializerFactory.instance);
        // The builder applies settings to the mapper it was given, and build() returns that same
        // mapper. Creators bind by parameter name, which ParameterNamesModule supplies, and
        // transient fields are dropped as properties. A polymorphic value without a type id can
        // fall back to its declared type. Unknown properties are skipped, null fields are not
        // written, and writeValue leaves the caller's stream open, so the try-with-resources
        // blocks in write and writeStyles close it.
        ObjectMapper objectMapper = new ObjectMapperBuilder(this, new ObjectMapper(factory, null, ctx))
                .constructorDetector(ConstructorDetector.USE_PROPERTIES_BASED)
                .configure(MapperFeature.PROPAGATE_TRANSIENT_MARKER, true)
                .disable(MapperFeature.REQUIRE_TYPE_ID_FOR_SUBTYPES)
                .build()
                .registerModule(new PathModule())
                .registerModule(new MarkerModule())
                .registerModule(new ParameterNamesModule())
                .registerModule(idSource)
                .registerModule(new TypeModule())
                .registerModule(new WeakReferenceModule())
                .registerModule(new JavaTimeModule())
                .registerModule(new TolerantDeserializationModule())
                .registerModule(new StyleModule())
                .registerModule(new FormatModule())
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // For any collection-typed target, an empty string becomes null, and a blank string such
        // as "  " counts as empty too.
        objectMapper.coercionConfigFor(LogicalType.Collection)
                .setCoercion(CoercionInputShape.EmptyString, CoercionAction.AsNull)
                .setAcceptBlankAsEmpty(Boolean.TRUE);
        // With a class loader, class names met while reading are resolved through it; without one,
        // the default type factory stays.
        if (classLoader != null) {
            objectMapper.setTypeFactory(TypeFactory.defaultInstance().withClassLoader(classLoader));
        }

        // Properties come from fields of any visibility and never from getters or is-getters; only
        // public constructors or factory methods act as creators.
        this.mapper = objectMapper
                .setVisibility(objectMapper.getSerializationConfig().getDefaultVisibilityChecker()
                        .withCreatorVisibility(JsonAutoDetect.Visibility.PUBLIC_ONLY)
                        .withGetterVisibility(JsonAutoDetect.Visibility.NONE)
                        .withIsGetterVisibility(JsonAutoDetect.Visibility.NONE)
                        .withFieldVisibility(JsonAutoDetect.Visibility.ANY)
                );
    }

    public long nextId() {
        return idSource.nextId();
    }

    /**
     * Takes an InputStream and returns a List of deserialized {@code SourceFile}. This method assumes only SourceFile
     * will be passed into the serialized data. The compression format is detected from the stream.
     *
     * @param is The InputStream to read from.
     * @param registry The registry the load and postprocessing timings are recorded in.
     * @param metadata The metadata of the data being read.
     * @return A List of deserialized LST elements.
     * @throws IOException If deserialization fails
     */
    public List<SourceFile> read(InputStream is, MeterRegistry registry, LstMetadata metadata) throws IOException {
        // This sample covers detection and parsing only; a second sample is started for
        // postprocessing.
        Timer.Sample sample = Timer.start();
        // Stays "unknown" when detection itself fails, so the error timing still carries a
        // compressor tag.
        String compressorType = "unknown";
        // The factory detects the format from the leading bytes, which needs a stream supporting
        // mark and reset; the BufferedInputStream provides it.
        try (CompressorInputStream cis = new CompressorStreamFactory().createCompressorInputStream(new BufferedInputStream(is))) {
            // The detected stream's class name, e.g. GzipCompressorInputStream for gzip data,
            // becomes the compressor tag.
            compressorType = cis.getClass().getSimpleName();
            List<SourceFile> sourceFiles = readSourceFiles(cis, metadata);
            // Recorded as a successful load before postprocessing starts, so a later
            // postprocessing failure adds a second, error-tagged load timing.
            sample.stop(MetricsHelper.successTags(Timer.builder("moderne.ast.load").tag("compressor", compressorType))
                    .register(registry));

            sample = Timer.start();
            // Resolves back references and adds the build metadata marker to every file.
            sourceFiles = new MetadataPostprocessor(metadata).postprocess(sourceFiles);
            sample.stop(Timer.builder("moderne.ast.postprocess").register(registry));

            return sourceFiles;
        } catch (Throwable t) {
            // Catches any throwable from detection, parsing or postprocessing. If postprocessing
            // failed, sample is the postprocessing sample, so this load timing then spans only
            // that step.
            sample.stop(MetricsHelper.errorTags(Timer.builder("moderne.ast.load").tag("compressor", compressorType), t)
                    .register(registry));
            // Rethrown unchanged once the timing is recorded.
            throw t;
        }
    }

    /**
     * Returns one entry per top-level object: the deserialized file, or a Quark with a
     * DeserializationError when that object fails. Objects that deserialize to null are dropped.
     */
    private List<SourceFile> readSourceFiles(InputStream is, LstMetadata metadata) throws IOException {
        JsonParser p = mapper.getFactory().createParser(is);
        // A new context for this read, made from the mapper's blueprint with its config and
        // injectable values, so object-id state does not carry over between reads.
        LstDeserializationContext ctx = (LstDeserializationContext) ((DefaultDeserializationContext) mapper.getDeserializationContext())
                .createInstance(mapper.getDeserializationConfig(), p, mapper.getInjectableValues());
        JavaType type = mapper.constructType(SourceFile.class);
        // Looked up once and reused for every element.
        JsonDeserializer<Object> valueDeser = ctx.findRootValueDeserializer(type);
        JsonToken startToken = p.nextToken();
        // Checked only with assertions enabled; without them, a lone object yields an empty list,
        // because the token after its start is a field name, not START_OBJECT.
        assert startToken == JsonToken.START_ARRAY;

        List<SourceFile> sourceFiles = new ArrayList<>();

        JsonToken t = p.nextToken();
        // Each element must start an object; END_ARRAY, or any other token such as a null element,
        // ends the loop.
        while (t == JsonToken.START_OBJECT) {
            try {
                try {
                    // Reads one whole element and leaves the parser on its closing END_OBJECT.
                    SourceFile sourceFile = (SourceFile) ctx.readRootValue(p, type, valueDeser, null);
                    // Fails this element with Jackson's UnresolvedForwardReference when an object
                    // id it referenced was never defined.
                    ctx.checkUnresolvedObjectId();
                    if (sourceFile != null) {
                        // A file whose path the metadata flags gets that marker; otherwise it is
                        // kept as read.
                        Optional<Marker> compatibility = metadata.checkCompatibility(sourceFile.getSourcePath());
                        if (compatibility.isPresent()) {
                            sourceFile = sourceFile.withMarkers(sourceFile.getMarkers().add(compatibility.get()));
                        }
                        sourceFiles.add(sourceFile);
                    }
                } finally {
                    // Runs after every element, read or failed, before the next element starts.
                    ctx.resetState();
                }
            } catch (Exception e) {
                // A failure can leave the parser inside the element. Reading on until the depth is
                // back to 1, the top-level array, stops on that element's END_OBJECT, so the
                // nextToken in finally lands on the next element. If the failure came after a full
                // read, the depth is already 1 and nothing is skipped.
                while (p.getParsingContext().getNestingDepth() > 1) {
                    p.nextToken();
                }
                // The failed file's path is recovered from the array context, where
                // PathDeserializer stores a path read from a property declared on a SourceFile
                // type.
                Path path = null;
                try {
                    // Any failure while inspecting the context leaves path null.
                    Object currentValue = p.getParsingContext().getCurrentValue();
                    if (currentValue instanceof Path) {
                        path = (Path) currentValue;
                    } else if (currentValue instanceof SourceFile) {
                        path = ((SourceFile) currentValue).getSourcePath();
                    }
                } catch (Exception ex) {
                    // Ignore, we just can't compute a path
                }
                // The same compatibility check as for a read file, applied only when a path was
                // recovered.
                Markers markers = Markers.EMPTY;
                if (path != null) {
                    Optional<Marker> compatibility = metadata.checkCompatibility(path);
                    if (compatibility.isPresent()) {
                        markers = markers.add(compatibility.get());
                    }
                }
                if (e instanceof UnresolvedForwardReference) {
                    // Keeps only the first 10 unresolved ids, e.g. 25 become 10, so the exception
                    // held by the error marker stays bounded.
                    if (((UnresolvedForwardReference) e).getUnresolvedIds() != null && ((UnresolvedForwardReference) e).getUnresolvedIds().size() > 10) {
                        ((UnresolvedForwardReference) e).getUnresolvedIds().subList(10, ((UnresolvedForwardReference) e).getUnresolvedIds().size()).clear();
                    }
                }
                // A failed element still yields one entry: a Quark with the recovered path, or a
                // random "unknown-" path, whose markers add a DeserializationError holding the
                // message and the exception.
                sourceFiles.add(
                        new Quark(
                                Tree.randomId(),
                                path != null ? path : Paths.get("unknown-" + Tree.randomId()),
                                markers.add(new DeserializationError(
                                        Tree.randomId(),
                                        "LST deserialization failed: " + e.getMessage(),
                                        e)),
                                null,
                                null
                        )
                );
            } finally {
                // Advances after success and failure alike, from the element's END_OBJECT to the
                // next element or the closing END_ARRAY.
                t = p.nextToken();
            }
        }

        // Checked only when assertions are enabled.
        assert p.currentToken() == JsonToken.END_ARRAY;
        return sourceFiles;
    }

    /**
     * Writes at most segmentSize files as one array to out, compressed by the given algorithms.
     */
    public void write(List<SourceFile> sourceFiles, @Nullable JavaTypeVariants deduplicationVariants, File out, LstMetadata metadata, int segmentSize, CompressionAlgorithm... compressors) throws IOException {
        Preprocessor preprocessor = new Preprocessor(deduplicationVariants, metadata.getFormatVersion());
        // This check runs after the Preprocessor is built but before out is opened, so an
        // oversized list leaves the file untouched.
        if (sourceFiles.size() > segmentSize) {
            throw new IllegalArgumentException("Use write(Stream, Path, ..) instead.");
        }
        // Resources close in reverse order: the compressing stream first, so it can finish its
        // output, then the buffer, then the file.
        try (OutputStream fileOut = Files.newOutputStream(out.toPath());
             OutputStream buffered = new BufferedOutputStream(fileOut);
             OutputStream os = CompressionAlgorithm.compressor(compressors, buffered)) {
            // Back-reference replacement, POM deduplication and, when a type cache is set, type
            // caching all happen before any byte is written.
            List<SourceFile> finalSourceFiles = preprocessor.preprocess(sourceFiles);

            // The TypeReference supplies the full List<SourceFile> type, so elements are
            // serialized as SourceFile; the mapper leaves os open, and the try block closes it.
            mapper.writerFor(new SourceFileListTypeReference(this))
                    .writeValue(os, finalSourceFiles);
        }
    }

    public void writeStyles(NamedStyles styles, Path outDir) {
        // Named after the styles, e.g. name "x" gives x.styles in outDir, written in the mapper's
        // Smile format.
        try (OutputStream out = Files.newOutputStream(outDir.resolve(styles.getName() + ".styles"))) {
            mapper.writeValue(out, styles);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Expects the Smile bytes writeStyles produces; read failures surface as UncheckedIOException.
     */
    public NamedStyles readStyles(byte[] styles) {
        try {
            return mapper.readValue(styles, NamedStyles.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
