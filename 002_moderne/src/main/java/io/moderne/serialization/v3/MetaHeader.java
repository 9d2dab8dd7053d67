/*
 * Holds the values of a meta.bin header in final fields that the constructor sets once.
 */
package io.moderne.serialization.v3;

/**
 * V3 meta.bin header. All size fields are in bytes.
 */
final class MetaHeader {
    final int fileCount;

    /**
     * The type table, marker table and file index each have a pair of sizes: the compressed count
     * is the bytes the section takes in meta.bin, and the uncompressed count is its length after
     * decompression.
     */
    final int typeTableCompressedSize;
    final int typeTableUncompressedSize;
    final int markerTableCompressedSize;
    final int markerTableUncompressedSize;
    final int fileIndexCompressedSize;
    final int fileIndexUncompressedSize;

    final int totalBodiesSize;
    final int dictionarySize;

    /**
     * These flags show which optional sections are present; when flush writes meta.bin, it marks
     * schema, string dictionary and ownership with flag bits 0x04, 0x08 and 0x10.
     */
    final boolean hasMarkers;
    final boolean hasSchema;
    final boolean hasStringDict;
    final boolean hasOwnership;

    MetaHeader(int fileCount, int typeTableCompressedSize, int typeTableUncompressedSize,
               int markerTableCompressedSize, int markerTableUncompressedSize,
               int fileIndexCompressedSize, int fileIndexUncompressedSize,
               int totalBodiesSize, int dictionarySize,
               boolean hasMarkers,
               boolean hasSchema, boolean hasStringDict, boolean hasOwnership) {
        this.fileCount = fileCount;
        this.typeTableCompressedSize = typeTableCompressedSize;
        this.typeTableUncompressedSize = typeTableUncompressedSize;
        this.markerTableCompressedSize = markerTableCompressedSize;
        this.markerTableUncompressedSize = markerTableUncompressedSize;
        this.fileIndexCompressedSize = fileIndexCompressedSize;
        this.fileIndexUncompressedSize = fileIndexUncompressedSize;
        this.totalBodiesSize = totalBodiesSize;
        this.dictionarySize = dictionarySize;
        this.hasMarkers = hasMarkers;
        this.hasSchema = hasSchema;
        this.hasStringDict = hasStringDict;
        this.hasOwnership = hasOwnership;
    }
}
