package io.moderne.serialization;

/**
 * The layout of an LST directory: V2 is compressed Smile lists of source files, V3 a binary
 * store with a {@code meta.bin}.
 */
public enum LstFormatVersion {
    V1, V2, V3;

    /**
     * Reads "2", "V2" or "v2" alike.
     */
    public static LstFormatVersion fromString(String version) {
        String v = version.trim();
        return valueOf(v.startsWith("V") || v.startsWith("v") ? "V" + v.substring(1) : "V" + v);
    }
}
