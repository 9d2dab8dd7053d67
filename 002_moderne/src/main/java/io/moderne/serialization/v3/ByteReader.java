/*
 * Decodes values from a byte array by moving a single cursor forward: fixed-width big-endian ints
 * and longs, base-128 varints with ZigZag sign folding, raw byte runs, and length-prefixed UTF-8
 * strings. A string can also be a null marker or an index into an optional shared dictionary.
 * Every read advances the cursor, so values must be read in the exact order they were written.
 */
package io.moderne.serialization.v3;

import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;

/**
 * Reads binary data from a byte array using the V3 wire format.
 * Supports ZigZag+varint number encoding and optional string dictionary lookups.
 */
public final class ByteReader {
    private final byte[] buffer;
    /**
     * Index of the next byte to read; it can be moved with setPosition or skip.
     */
    private int position;
    /**
     * When this is null, any string code below -1 decodes to null.
     */
    private @Nullable StringDictionary dictionary;

    public ByteReader(byte[] data) {
        this(data, 0);
    }

    public ByteReader(byte[] data, int offset) {
        this.buffer = data;
        this.position = offset;
    }

    public void setDictionary(@Nullable StringDictionary dictionary) {
        this.dictionary = dictionary;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int pos) {
        this.position = pos;
    }

    public void skip(int bytes) {
        position += bytes;
    }

    public int readUnsignedByte() {
        return buffer[position++] & 0xFF;
    }

    public boolean readBoolean() {
        return readUnsignedByte() != 0;
    }

    /**
     * Big-endian: bytes 00 00 01 2C give 300.
     */
    public int readInt() {
        return ((buffer[position++] & 0xFF) << 24) |
                ((buffer[position++] & 0xFF) << 16) |
                ((buffer[position++] & 0xFF) << 8) |
                (buffer[position++] & 0xFF);
    }

    public long readLong() {
        return ((long) (buffer[position++] & 0xFF) << 56) |
                ((long) (buffer[position++] & 0xFF) << 48) |
                ((long) (buffer[position++] & 0xFF) << 40) |
                ((long) (buffer[position++] & 0xFF) << 32) |
                ((long) (buffer[position++] & 0xFF) << 24) |
                ((long) (buffer[position++] & 0xFF) << 16) |
                ((long) (buffer[position++] & 0xFF) << 8) |
                (buffer[position++] & 0xFFL);
    }

    /**
     * ZigZag maps even raw values to non-negative numbers and odd ones to negative numbers: 4
     * gives 2, 3 gives -2.
     */
    public int readZigZagInt() {
        int n = readVarInt();
        return (n >>> 1) ^ -(n & 1);
    }

    /**
     * The low 7 bits of each byte come first, and a set high bit means more bytes follow; bytes AC
     * 02 give 44 | (2 << 7) = 300.
     */
    public int readVarInt() {
        int b = buffer[position++] & 0xFF;
        if ((b & 0x80) == 0) return b;
        int result = b & 0x7F;
        b = buffer[position++] & 0xFF;
        if ((b & 0x80) == 0) return result | (b << 7);
        result |= (b & 0x7F) << 7;
        int shift = 14;
        do {
            b = buffer[position++] & 0xFF;
            result |= (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        return result;
    }

    /**
     * Reads the varint straight into a long, so values wider than 32 bits are kept.
     */
    public long readZigZagLong() {
        long result = 0;
        int shift = 0;
        int b;
        do {
            b = buffer[position++] & 0xFF;
            result |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while ((b & 0x80) != 0);
        // Unzigzag
        return (result >>> 1) ^ -(result & 1);
    }

    /**
     * The ZigZag code sets the case: a positive code is the UTF-8 byte length, 0 is the empty
     * string, and -1 is null.
     */
    public @Nullable String readString() {
        int code = readZigZagInt();

        if (code >= 0) {
            if (code == 0) {
                return "";
            }
            String s = new String(buffer, position, code, StandardCharsets.UTF_8);
            position += code;
            return s;
        } else if (code == -1) {
            // null
            return null;
        } else if (dictionary != null) {
            // Dictionary reference, negative indices encode as -(index + 2)
            int index = -code - 2;
            return dictionary.get(index);
        }

        return null;
    }

    public byte[] readBytes(int length) {
        byte[] result = new byte[length];
        System.arraycopy(buffer, position, result, 0, length);
        position += length;
        return result;
    }

    public boolean readFlag() {
        return buffer[position++] != 0;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public @Nullable StringDictionary getDictionary() {
        return dictionary;
    }
}
