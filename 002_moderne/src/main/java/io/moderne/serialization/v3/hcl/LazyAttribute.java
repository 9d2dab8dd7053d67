/*
 * Stands in for an HCL attribute node whose encoded bytes sit at a known offset inside a
 * compressed block, and postpones decoding until a member is first used. The constructor records
 * where the bytes are and which tables read them, and gives the superclass placeholder values.
 * Every override here first calls ensureInitialized, then delegates to the superclass.
 * ensureInitialized decompresses the block, decodes the subtree as type 8000, and copies the
 * decoded node's fields onto this object. A successful decode happens at most once per instance,
 * guarded by a volatile flag and a lock on the instance.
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
 * Lazy proxy for {@link Hcl.Attribute} (type id 8000).
 * <p>
 * Fields are decoded on first access.
 */
final class LazyAttribute extends Hcl.Attribute {

    /**
     * Compressed block holding the encoded subtree; it is set to null after a successful decode,
     * so it is only dereferenced while initialized is false.
     */
    private BlockDecomp source;
    /**
     * Position where this node's encoding starts inside the decompressed bytes of source.
     */
    private int offset;
    /**
     * Subtree size handed to TreeDecoder.decode together with type id 8000.
     */
    private int subtreeSize;
    /**
     * Tables used by the reader and decoder; markerTable and stringDict may be null, and all three
     * are cleared once decoding succeeds.
     */
    private TypeTable typeTable;
    private @Nullable MarkerTable markerTable;
    private @Nullable StringDictionary stringDict;

    /**
     * Volatile, so a thread that reads true also sees the fields copied in before the flag was
     * written.
     */
    private volatile boolean initialized;

    /**
     * Resolved once per class; these are the superclass fields that ensureInitialized overwrites
     * from the decoded tree, so a field left out here would keep its constructor placeholder.
     */
    private static final Field[] reflectedFields = new Field[] {
            FieldAccess.getField(Hcl.Attribute.class, "padding"),
            FieldAccess.getField(Hcl.Attribute.class, "id"),
            FieldAccess.getField(Hcl.Attribute.class, "prefix"),
            FieldAccess.getField(Hcl.Attribute.class, "markers"),
            FieldAccess.getField(Hcl.Attribute.class, "name"),
            FieldAccess.getField(Hcl.Attribute.class, "type"),
            FieldAccess.getField(Hcl.Attribute.class, "value"),
            FieldAccess.getField(Hcl.Attribute.class, "comma")
    };

    LazyAttribute(BlockDecomp source, int offset, int subtreeSize,
                  TypeTable typeTable, @Nullable MarkerTable markerTable,
                  @Nullable StringDictionary stringDict) {
        // Placeholder state only: the sentinel id, empty prefix and markers, and the null children
        // are all replaced when ensureInitialized runs.
        super(LazyLoadable.ID_SENTINEL, Space.EMPTY, Markers.EMPTY, null, null, null, null);
        this.source = source;
        this.offset = offset;
        this.subtreeSize = subtreeSize;
        this.typeTable = typeTable;
        this.markerTable = markerTable;
        this.stringDict = stringDict;
    }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once decoded, and the second
     * check inside the lock stops two threads that both saw false from decoding twice. If
     * decompression or decoding throws, the flag stays false and the source references remain, so
     * the next access tries again.
     */
    private void ensureInitialized() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    // The whole block is decompressed on first access, and the reader then starts
                    // at this node's offset inside it.
                    byte[] bytes = source.decompress();
                    ByteReader reader = new ByteReader(bytes, offset);
                    // A dictionary is attached to the reader only when one was supplied.
                    if (stringDict != null) {
                        reader.setDictionary(stringDict);
                    }
                    TreeDecoder decoder = new TreeDecoder(
                            reader, typeTable, markerTable, true, false, null);
                    // 8000 is the type id of Hcl.Attribute, so the decoder builds the same node
                    // type whose fields are copied next.
                    Tree decoded = decoder.decode(8000, subtreeSize);
                    FieldAccess.copyFields(decoded, this, reflectedFields);

                    // Release source references
                    source = null;
                    typeTable = null;
                    markerTable = null;
                    stringDict = null;
                    // Written last, after the copy and the clearing, so the volatile write
                    // publishes all of them together.
                    initialized = true;
                }
            }
        }
    }

    /**
     * Decoding first means the superclass reads the copied fields rather than the constructor
     * placeholders.
     */
    @Override
    public Expression getName() {
        ensureInitialized();
        return super.getName();
    }

    @Override
    public boolean equals(Object o) {
        // equals and hashCode decode first, so comparisons use the real id and children, not the
        // shared sentinel.
        ensureInitialized();
        return super.equals(o);
    }

    @Override
    public String toString() {
        ensureInitialized();
        return super.toString();
    }

    @Override
    public int hashCode() {
        ensureInitialized();
        return super.hashCode();
    }

    @Override
    public Expression getValue() {
        ensureInitialized();
        return super.getValue();
    }

    @Override
    public String getSimpleName() {
        ensureInitialized();
        return super.getSimpleName();
    }

    @Override
    public UUID getId() {
        ensureInitialized();
        return super.getId();
    }

    @Override
    public Hcl.Attribute.Type getType() {
        ensureInitialized();
        return super.getType();
    }

    @Override
    public Hcl.Attribute withPrefix(Space prefix) {
        // The with-methods decode first as well, so the copy built by the superclass carries the
        // decoded values of every other field.
        ensureInitialized();
        return super.withPrefix(prefix);
    }

    @Override
    public Hcl.Attribute withId(UUID id) {
        ensureInitialized();
        return super.withId(id);
    }

    @Override
    public Hcl.Attribute withName(Expression name) {
        ensureInitialized();
        return super.withName(name);
    }

    @Override
    public Hcl.Attribute.Padding getPadding() {
        ensureInitialized();
        return super.getPadding();
    }

    @Override
    public Hcl.Attribute withValue(Expression value) {
        ensureInitialized();
        return super.withValue(value);
    }

    @Override
    public Space getPrefix() {
        ensureInitialized();
        return super.getPrefix();
    }

    @Override
    public Markers getMarkers() {
        ensureInitialized();
        return super.getMarkers();
    }

    @Override
    public Hcl.Attribute withMarkers(Markers markers) {
        ensureInitialized();
        return super.withMarkers(markers);
    }

    @Override
    public Hcl.Attribute withType(Hcl.Attribute.Type type) {
        ensureInitialized();
        return super.withType(type);
    }

    @Override
    public Hcl.Attribute withComma(Hcl.Empty comma) {
        ensureInitialized();
        return super.withComma(comma);
    }

    @Override
    public Hcl.Empty getComma() {
        ensureInitialized();
        return super.getComma();
    }

    /**
     * Printing reads the node's state, which holds only placeholders until it is decoded.
     */
    @Override
    public String print(Cursor cursor) {
        ensureInitialized();
        return super.print(cursor);
    }

    @Override
    public String print(TreeVisitor visitor) {
        ensureInitialized();
        return super.print(visitor);
    }

    @Override
    public String printTrimmed(TreeVisitor visitor) {
        ensureInitialized();
        return super.printTrimmed(visitor);
    }

    @Override
    public String printTrimmed(Cursor cursor) {
        ensureInitialized();
        return super.printTrimmed(cursor);
    }

    @Override
    public boolean isScope(Tree tree) {
        ensureInitialized();
        return super.isScope(tree);
    }

    /**
     * Coordinates are built from this node too, so the decode happens before the superclass runs.
     */
    @Override
    public CoordinateBuilder.Expression getCoordinates() {
        ensureInitialized();
        return super.getCoordinates();
    }
}
