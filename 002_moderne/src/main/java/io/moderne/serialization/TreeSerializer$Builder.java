package io.moderne.serialization;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Metrics;
import io.moderne.serialization.v3.SchemaMap;

import org.jspecify.annotations.Nullable;

/**
 * Fluent builder for TreeSerializer. Every setter returns this so calls chain, and build() works
 * with no setter called by using the field defaults below.
 */
public class TreeSerializer$Builder {
    private @Nullable ClassLoader classLoader;

    public TreeSerializer$Builder meterRegistry(MeterRegistry meterRegistry) {
        this.meterRegistry = meterRegistry;
        return this;
    }

    public TreeSerializer$Builder classLoader(@Nullable ClassLoader classLoader) {
        this.classLoader = classLoader;
        return this;
    }

    /**
     * Defaults to the process-wide Micrometer global registry.
     */
    private MeterRegistry meterRegistry = Metrics.globalRegistry;
    private boolean omitUuidOnSerialization = true;
    /**
     * The streamReadConstraints setter replaces this whole object, so a custom value drops both of
     * these limits unless it sets them again.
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
    /**
     * lstVersion and serializerVersion derive from the current metadata, while lstMetadata
     * replaces it. Calling lstMetadata afterwards therefore discards versions set earlier.
     */
    private LstMetadata lstMetadata = LstMetadata.defaults();
    /**
     * This is kept apart from the format version in lstMetadata. lstVersion does not change it.
     */
    private LstFormatVersion writeVersion = LstFormatVersion.V2;
    /**
     * Has no default, so build passes null unless schemaMap is called.
     */
    private SchemaMap schemaMap;

    /**
     * The segment size to use. Defaults to 200.
     * @param segmentSize The segment size.
     * @return This object
     */
    public TreeSerializer$Builder segmentSize(int segmentSize) {
        this.segmentSize = segmentSize;
        return this;
    }

    /**
     * Configure the constraints used when reading. Defaults to allowing numbers of up to Integer.MAX_VALUE
     * characters and a maximum nesting depth of 10,000.
     * @param streamReadConstraints Constraints defining the maximum nesting depth and length of a StreamRead Element
     * @return This object
     */
    public TreeSerializer$Builder streamReadConstraints(StreamReadConstraints streamReadConstraints) {
        this.streamReadConstraints = streamReadConstraints;
        return this;
    }

    /**
     * Configure the constraints used when writing. Defaults to a maximum nesting depth of 10,000.
     * @param streamWriteConstraints Constraints defining the maximum nesting depth of a StreamWrite Element
     * @return This object
     */
    public TreeSerializer$Builder streamWriteConstraints(StreamWriteConstraints streamWriteConstraints) {
        this.streamWriteConstraints = streamWriteConstraints;
        return this;
    }

    /**
     * When set to true, UUIDs are omitted on serialization. Defaults to true.
     * @param omitUuidOnSerialization The change to this setting.
     * @return This object
     */
    public TreeSerializer$Builder omitUuidOnSerialization(boolean omitUuidOnSerialization) {
        this.omitUuidOnSerialization = omitUuidOnSerialization;
        return this;
    }

    /**
     * Used as the seed for supplying UUIDs. Defaults to Long.MIN_VALUE.
     * @param seed The start of the UUID seed.
     * @return This object
     */
    public TreeSerializer$Builder uuidSeed(long seed) {
        this.uuidSeed = seed;
        return this;
    }

    public TreeSerializer$Builder lstVersion(LstFormatVersion version) {
        lstMetadata = lstMetadata.withFormatVersion(version);
        return this;
    }

    public TreeSerializer$Builder serializerVersion(String version) {
        lstMetadata = lstMetadata.withSerializerVersion(version);
        return this;
    }

    /**
     * The LST metadata to use.
     * @param metadata The metadata.
     * @return This object
     */
    public TreeSerializer$Builder lstMetadata(LstMetadata metadata) {
        this.lstMetadata = metadata;
        return this;
    }

    /**
     * The version to be used when writing a LST object. Defaults to LstFormatVersion.V2.
     *
     * @param version The format version.
     * @return This object
     */
    public TreeSerializer$Builder writeVersion(LstFormatVersion version) {
        this.writeVersion = version;
        return this;
    }

    /**
     * Pass an existing schema map to use.
     *
     * @param schemaMap The schema map to use
     * @return This object
     */
    public TreeSerializer$Builder schemaMap(SchemaMap schemaMap) {
        this.schemaMap = schemaMap;
        return this;
    }

    /**
     * Arguments are positional and must stay in the order of TreeSerializer's constructor.
     */
    public TreeSerializer build() {
        return new TreeSerializer(
                meterRegistry,
                classLoader,
                streamReadConstraints,
                streamWriteConstraints,
                omitUuidOnSerialization,
                lstMetadata,
                uuidSeed, segmentSize, writeVersion, schemaMap);
    }
}
