package io.moderne.serialization;

/**
 * The versions of the LST format.
 */
public enum LstFormatVersion {
    V1, V2, V3
}
