package io.moderne.serialization.v3;

/**
 * Per-tree handle holding its tag, content hash and body offset.
 */
public final class ContentRef {
    /**
     * Tag of the tree this handle addresses
     */
    public final int tag;

    /**
     * Hash of the tree's content
     */
    public final long contentHash;

    /**
     * Byte offset of this tree within the enclosing body
     */
    public int bodyOffset;

    /**
     * The tag and content hash are fixed at construction; only the body offset can change.
     */
    ContentRef(int tag, long contentHash, int bodyOffset) {
        this.tag = tag;
        this.contentHash = contentHash;
        this.bodyOffset = bodyOffset;
    }
}
