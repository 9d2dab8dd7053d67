/*
 * Holds an HCL binary-expression node (type id 8002) in encoded form until a member is first
 * touched, then decodes it in place. The constructor records the compressed block, the offset of
 * the node's bytes and the lookup tables, and seeds the superclass with placeholders. The first
 * call to any override runs ensureInitialized, which decompresses, decodes with a TreeDecoder and
 * copies left, operator, right and the shared fields onto this object. Later calls see the flag
 * set and go straight to the superclass.
 */
package io.moderne.serialization.v3.hcl;

import io.moderne.serialization.v3.ByteReader;
import io.moderne.serialization.v3.BlockDecomp;
import io.moderne.serialization.v3.FieldAccess;
import io.moderne.serialization.v3.MarkerTable;
import io.moderne.serialization.v3.StringDictionary;
import io.moderne.serialization.v3.TypeTable;

import java.lang.reflect.Field;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.hcl.tree.CoordinateBuilder;
import org.dorlerio.hcl.tree.Expression;
import org.dorlerio.hcl.tree.Hcl;
import org.dorlerio.hcl.tree.Space;
import org.dorlerio.marker.Markers;

/**
 * Lazy proxy for {@link Hcl.Binary} (type id 8002).
 */
final class LazyBinary extends Hcl.Binary {

    /**
     * Compressed block containing the encoding; it is null after a successful decode.
     */
    private BlockDecomp source;
    /**
     * Where this node's bytes begin in the decompressed block.
     */
    private int offset;
    /**
     * Size of the subtree, handed to the decoder with type id 8002.
     */
    private int subtreeSize;
    /**
     * typeTable is required; markerTable and stringDict may be null. All three are released after
     * decoding.
     */
    private TypeTable typeTable;
    private @Nullable MarkerTable markerTable;
    private @Nullable StringDictionary stringDict;

    /**
     * Guards the one-time decode; volatile so other threads see the copied fields once they read
     * true.
     */
    private volatile boolean initialized;

    /**
     * Seven fields copied from the decoded node: padding, id, prefix, markers, left, operator and
     * right.
     */
    private static final Field[] reflectedFields = new Field[] {
            FieldAccess.getField(Hcl.Binary.class, "padding"),
            FieldAccess.getField(Hcl.Binary.class, "id"),
            FieldAccess.getField(Hcl.Binary.class, "prefix"),
            FieldAccess.getField(Hcl.Binary.class, "markers"),
            FieldAccess.getField(Hcl.Binary.class, "left"),
            FieldAccess.getField(Hcl.Binary.class, "operator"),
            FieldAccess.getField(Hcl.Binary.class, "right")
    };

    LazyBinary(BlockDecomp source, int offset, int subtreeSize,
               TypeTable typeTable, @Nullable MarkerTable markerTable,
               @Nullable StringDictionary stringDict) {
        // Placeholders only: the sentinel id, empty prefix and markers, and nulls for the operands
        // and operator until decoded.
        super(LazyLoadable.ID_SENTINEL, Space.EMPTY, Markers.EMPTY, null, null, null);
        this.source = source;
        this.offset = offset;
        this.subtreeSize = subtreeSize;
        this.typeTable = typeTable;
        this.markerTable = markerTable;
        this.stringDict = stringDict;
    }

    /**
     * Double-checked locking on this instance. An exception from decoding leaves initialized false
     * and the inputs in place, so the decode is retried on the next access.
     */
    private void ensureInitialized() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    // Decompresses the whole block; offset then locates this node inside the
                    // resulting bytes.
                    byte[] bytes = source.decompress();
                    ByteReader reader = new ByteReader(bytes, offset);
                    if (stringDict != null) {
                        reader.setDictionary(stringDict);
                    }
                    TreeDecoder decoder = new TreeDecoder(
                            reader, typeTable, markerTable, true, false, null);
                    // 8002 selects Hcl.Binary, matching the class whose fields are listed in
                    // reflectedFields.
                    Tree decoded = decoder.decode(8002, subtreeSize);
                    FieldAccess.copyFields(decoded, this, reflectedFields);

                    // Clearing the inputs lets the block and tables be collected once this node
                    // holds its decoded fields.
                    source = null;
                    typeTable = null;
                    markerTable = null;
                    stringDict = null;
                    // The flag is written after the copy, so a reader that sees true also sees
                    // left, operator and right.
                    initialized = true;
                }
            }
        }
    }

    /**
     * equals and hashCode decode first, so an undecoded proxy never compares equal to another just
     * by the sentinel id.
     */
    @Override
    public boolean equals(Object o) { ensureInitialized(); return super.equals(o); }

    @Override
    public String toString() { ensureInitialized(); return super.toString(); }

    @Override
    public int hashCode() { ensureInitialized(); return super.hashCode(); }

    @Override
    public UUID getId() { ensureInitialized(); return super.getId(); }

    /**
     * with-methods decode first, so the superclass copies decoded operands into the new node.
     */
    @Override
    public Hcl.Binary withPrefix(Space prefix) { ensureInitialized(); return super.withPrefix(prefix); }

    @Override
    public Hcl.Binary withId(UUID id) { ensureInitialized(); return super.withId(id); }

    /**
     * Getters return the values copied from the decoded node, never the constructor placeholders.
     */
    @Override
    public Expression getLeft() { ensureInitialized(); return super.getLeft(); }

    @Override
    public Expression getRight() { ensureInitialized(); return super.getRight(); }

    @Override
    public Hcl.Binary.Padding getPadding() { ensureInitialized(); return super.getPadding(); }

    @Override
    public Hcl.Binary.Type getOperator() { ensureInitialized(); return super.getOperator(); }

    @Override
    public Space getPrefix() { ensureInitialized(); return super.getPrefix(); }

    @Override
    public Markers getMarkers() { ensureInitialized(); return super.getMarkers(); }

    @Override
    public Hcl.Binary withRight(Expression right) { ensureInitialized(); return super.withRight(right); }

    @Override
    public Hcl.Binary withLeft(Expression left) { ensureInitialized(); return super.withLeft(left); }

    @Override
    public Hcl.Binary withOperator(Hcl.Binary.Type operator) { ensureInitialized(); return super.withOperator(operator); }

    @Override
    public Hcl.Binary withMarkers(Markers markers) { ensureInitialized(); return super.withMarkers(markers); }

    @Override
    public CoordinateBuilder.Expression getCoordinates() { ensureInitialized(); return super.getCoordinates(); }

    /**
     * Printing needs the real operands and operator, so it decodes first.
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
