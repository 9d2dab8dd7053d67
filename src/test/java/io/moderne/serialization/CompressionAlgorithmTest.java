/*
 * Checks the compressor that CompressionAlgorithm picks from an ordered list of choices. The
 * round-trip helper compresses a short text into a sink and detects the format of the bytes with
 * commons-compress. It decompresses them, requires the original text back and returns the detected
 * format name. One test maps each algorithm to its format and an empty list to Zstandard. The
 * other passes a sink that fails its first write and expects the next algorithm in the list to be
 * used.
 */
package io.moderne.serialization;

import org.apache.commons.compress.compressors.CompressorStreamFactory;
import org.junit.jupiter.api.Test;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.*;

class CompressionAlgorithmTest {
    private static final byte[] TEXT = "hello hello hello".getBytes(StandardCharsets.UTF_8);

    /** Compresses TEXT, checks it reads back, and returns the format commons-compress detects. */
    private static String roundTrip(CompressionAlgorithm[] algorithms, OutputStream sink, ByteArrayOutputStream bytes) throws Exception {
        try (OutputStream out = CompressionAlgorithm.compressor(algorithms, sink)) {
            out.write(TEXT);
        }
        // Format detection needs an input stream that supports mark and reset, which
        // BufferedInputStream provides.
        InputStream in = new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        String format = CompressorStreamFactory.detect(in);
        try (InputStream decompressed = new CompressorStreamFactory().createCompressorInputStream(format, in)) {
            assertArrayEquals(TEXT, decompressed.readAllBytes());
        }
        return format;
    }

    /**
     * With no algorithms the empty array is passed on, which exercises the default choice.
     */
    private static String roundTrip(CompressionAlgorithm... algorithms) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        return roundTrip(algorithms, bytes, bytes);
    }

    @Test
    void eachAlgorithmWritesItsFormatAndEmptyMeansZstd() throws Exception {
        assertEquals(CompressorStreamFactory.XZ, roundTrip(CompressionAlgorithm.XZ));
        assertEquals(CompressorStreamFactory.ZSTANDARD, roundTrip(CompressionAlgorithm.ZSTD));
        assertEquals(CompressorStreamFactory.LZ4_FRAMED, roundTrip(CompressionAlgorithm.LZ4));
        assertEquals(CompressorStreamFactory.ZSTANDARD, roundTrip());
    }

    @Test
    void anAlgorithmThatFailsToStartFallsThroughToTheNext() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Only the first array write fails; later writes go to the buffer, so the buffer holds
        // nothing from the failed algorithm and detection sees only the output of the one that
        // followed.
        OutputStream failsFirstWrite = new FilterOutputStream(bytes) {
            boolean failed;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (!failed) {
                    failed = true;
                    throw new IOException("first write");
                }
                out.write(b, off, len);
            }
        };
        // XZ writes its header while being built, so it fails and LZ4 is used
        assertEquals(CompressorStreamFactory.LZ4_FRAMED, roundTrip(
                new CompressionAlgorithm[]{CompressionAlgorithm.XZ, CompressionAlgorithm.LZ4}, failsFirstWrite, bytes));
    }
}
