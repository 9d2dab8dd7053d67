/*
 * Wraps an output stream in a compressor, trying the requested algorithms in order and falling
 * back to the next one when construction throws.
 */
package io.moderne.serialization;

import java.io.IOException;
import java.io.OutputStream;

import net.jpountz.lz4.LZ4FrameOutputStream;

import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.apache.commons.compress.compressors.zstandard.ZstdCompressorOutputStream;

public enum CompressionAlgorithm {
    XZ,
    ZSTD,
    LZ4;

    /**
     * Used when the caller passes an empty array: ZSTD first, then XZ.
     */
    public static final CompressionAlgorithm[] DEFAULT = new CompressionAlgorithm[]{ZSTD, XZ};

    public static OutputStream compressor(CompressionAlgorithm[] algorithms, OutputStream os) throws IOException {
        if (algorithms.length == 0) {
            algorithms = DEFAULT;
        }

        for (int i = 0; i < algorithms.length; i++) {
            CompressionAlgorithm algorithm = algorithms[i];
            try {
                return switch (algorithm) {
                    case XZ -> new XZCompressorOutputStream(os, 3);
                    case ZSTD -> new ZstdCompressorOutputStream(os, 3);
                    // Any other constant, which is only LZ4, gets an LZ4 frame stream.
                    default -> new LZ4FrameOutputStream(os);
                };
            } catch (Throwable t) {
                // Throwable is caught, so errors as well as IOExceptions move on to the next
                // algorithm; only the last algorithm's failure is rethrown.
                if (i == algorithms.length - 1) {
                    throw t;
                }
            }
        }
        throw new RuntimeException("Should never get here.");
    }
}
