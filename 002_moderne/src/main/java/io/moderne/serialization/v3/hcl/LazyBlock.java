package io.moderne.serialization.v3.hcl;

import io.moderne.serialization.v3.ByteReader;
import io.moderne.serialization.v3.BlockDecomp;
import io.moderne.serialization.v3.FieldAccess;
import io.moderne.serialization.v3.MarkerTable;
import io.moderne.serialization.v3.StringDictionary;
import io.moderne.serialization.v3.TypeTable;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.hcl.tree.CoordinateBuilder;
import org.dorlerio.hcl.tree.Hcl;
import org.dorlerio.hcl.tree.Space;
import org.dorlerio.marker.Markers;

/**
 * Lazy proxy for {@link Hcl.Block} (type id 8003).
 */
final class LazyBlock extends Hcl.Block {

    /**
     * Compressed block containing this node; it is cleared once the decode succeeds.
     */
    private BlockDecomp source;
    /**
     * Start of this node's bytes within the decompressed block.
     */
    private int offset;
    /**
     * Subtree size given to the decoder along with type id 8003.
     */
    private int subtreeSize;
    /**
     * Lookup tables for the reader and decoder; markerTable and stringDict may be null.
     */
    private TypeTable typeTable;
    private @Nullable MarkerTable markerTable;
    private @Nullable StringDictionary stringDict;

    /**
     * Volatile flag, so the fields copied during decoding become visible to any thread that reads
     * true.
     */
    private volatile boolean initialized;

    /**
     * Unlike the attribute and binary proxies, no padding field is listed; the eight copied fields
     * are id, prefix, markers, type, labels, open, body and end.
     */
    private static final Field[] reflectedFields = new Field[] {
            FieldAccess.getField(Hcl.Block.class, "id"),
            FieldAccess.getField(Hcl.Block.class, "prefix"),
            FieldAccess.getField(Hcl.Block.class, "markers"),
            FieldAccess.getField(Hcl.Block.class, "type"),
            FieldAccess.getField(Hcl.Block.class, "labels"),
            FieldAccess.getField(Hcl.Block.class, "open"),
            FieldAccess.getField(Hcl.Block.class, "body"),
            FieldAccess.getField(Hcl.Block.class, "end")
    };

    LazyBlock(BlockDecomp source, int offset, int subtreeSize,
              TypeTable typeTable, @Nullable MarkerTable markerTable,
              @Nullable StringDictionary stringDict) {
        // Placeholders: the sentinel id, Space.EMPTY and Markers.EMPTY, one null, two empty lists
        // and two more Space.EMPTY values. ensureInitialized overwrites all eight listed fields.
        super(LazyLoadable.ID_SENTINEL, Space.EMPTY, Markers.EMPTY, null,
              Collections.emptyList(), Space.EMPTY, Collections.emptyList(),
              Space.EMPTY);
        this.source = source;
        this.offset = offset;
        this.subtreeSize = subtreeSize;
        this.typeTable = typeTable;
        this.markerTable = markerTable;
        this.stringDict = stringDict;
    }

    /**
     * The check outside the lock avoids locking after the first decode, and the check inside stops
     * a second decode. A failure leaves the flag false so a later call retries.
     */
    private void ensureInitialized() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    // The whole block is decompressed, then read starting at offset.
                    byte[] bytes = source.decompress();
                    ByteReader reader = new ByteReader(bytes, offset);
                    if (stringDict != null) {
                        reader.setDictionary(stringDict);
                    }
                    TreeDecoder decoder = new TreeDecoder(
                            reader, typeTable, markerTable, true, false, null);
                    // 8003 selects Hcl.Block, the class whose fields reflectedFields names.
                    Tree decoded = decoder.decode(8003, subtreeSize);
                    FieldAccess.copyFields(decoded, this, reflectedFields);

                    // Releasing the inputs lets the block and tables be collected; the flag set
                    // below stops them from being read again.
                    source = null;
                    typeTable = null;
                    markerTable = null;
                    stringDict = null;
                    // Set last, so the volatile write publishes the copied labels, body and other
                    // fields.
                    initialized = true;
                }
            }
        }
    }

    /**
     * equals and hashCode decode first, so they use the decoded id and contents rather than the
     * sentinel.
     */
    @Override
    public boolean equals(Object o) { ensureInitialized(); return super.equals(o); }

    @Override
    public String toString() { ensureInitialized(); return super.toString(); }

    @Override
    public int hashCode() { ensureInitialized(); return super.hashCode(); }

    @Override
    public UUID getId() { ensureInitialized(); return super.getId(); }

    @Override
    public Hcl.Identifier getType() { ensureInitialized(); return super.getType(); }

    @Override
    public Hcl.Block withPrefix(Space prefix) { ensureInitialized(); return super.withPrefix(prefix); }

    /**
     * getAttribute and withAttributeValue decode first, so the superclass works on the decoded
     * block rather than the placeholders.
     */
    @Override
    public Hcl.Attribute getAttribute(String attrName) { ensureInitialized(); return super.getAttribute(attrName); }

    /**
     * The returned lists are the ones copied from the decoded node, not the empty placeholder
     * lists.
     */
    @Override
    public List getLabels() { ensureInitialized(); return super.getLabels(); }

    @Override
    public CoordinateBuilder.Block getCoordinates() { ensureInitialized(); return super.getCoordinates(); }

    @Override
    public Hcl.Block withId(UUID id) { ensureInitialized(); return super.withId(id); }

    @Override
    public List getBody() { ensureInitialized(); return super.getBody(); }

    @Override
    public Space getEnd() { ensureInitialized(); return super.getEnd(); }

    @Override
    public Space getPrefix() { ensureInitialized(); return super.getPrefix(); }

    @Override
    public Markers getMarkers() { ensureInitialized(); return super.getMarkers(); }

    @Override
    public Hcl.Block withEnd(Space end) { ensureInitialized(); return super.withEnd(end); }

    /**
     * with-methods decode first, so the superclass builds its new block from decoded fields.
     */
    @Override
    public Hcl.Block withBody(List body) { ensureInitialized(); return super.withBody(body); }

    @Override
    public Hcl.Block withMarkers(Markers markers) { ensureInitialized(); return super.withMarkers(markers); }

    @Override
    public Hcl.Block withType(Hcl.Identifier type) { ensureInitialized(); return super.withType(type); }

    @Override
    public Hcl.Block withAttributeValue(String attrName, Object value) { ensureInitialized(); return super.withAttributeValue(attrName, value); }

    @Override
    public Space getOpen() { ensureInitialized(); return super.getOpen(); }

    @Override
    public Hcl.Block withLabels(List labels) { ensureInitialized(); return super.withLabels(labels); }

    @Override
    public Hcl.Block withOpen(Space open) { ensureInitialized(); return super.withOpen(open); }

    /**
     * Printing reads type, labels, open, body and end, so it decodes before delegating.
     */
    @Override
    public String print(Cursor cursor) { ensureInitialized(); return super.print(cursor); }

    @Override
    public String print(TreeVisitor visitor) { ensureInitialized(); return super.print(visitor); }

    @Override
    public String printTrimmed(TreeVisitor visitor) { ensureInitialized(); return super.printTrimmed(visitor); }

    @Override
    public String printTrimmed(Cursor cursor) { ensureInitialized(); return super.printTrimmed(cursor); }

    /**
     * isScope also decodes before delegating, like every other override in this class.
     */
    @Override
    public boolean isScope(Tree tree) { ensureInitialized(); return super.isScope(tree); }
}
