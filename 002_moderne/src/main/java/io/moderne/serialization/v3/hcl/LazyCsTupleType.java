/*
 * Defers decoding of a C# tuple type node until one of its overridden members is called. The byte
 * source, offset, subtree size and tables captured by the constructor feed a single TreeDecoder
 * run inside ensureDecoded. The decoded node's six listed fields, elements and padding among them,
 * are then copied into this instance and the inputs are dropped. Every override here calls
 * ensureDecoded before delegating, so the superclass code behind those overrides reads decoded
 * state.
 */
package io.moderne.serialization.v3.hcl;

import io.moderne.serialization.v3.BlockDecomp;
import io.moderne.serialization.v3.ByteReader;
import io.moderne.serialization.v3.FieldAccess;
import io.moderne.serialization.v3.MarkerTable;
import io.moderne.serialization.v3.StringDictionary;
import io.moderne.serialization.v3.TypeTable;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.csharp.tree.Cs;
import org.dorlerio.java.tree.CoordinateBuilder;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Space;
import org.dorlerio.marker.Markers;

/**
 * Lazy subclass for Cs.TupleType.
 */
final class LazyCsTupleType extends Cs.TupleType {

    /**
     * Holds the encoded bytes until the first decode, then set to null so the block is no longer
     * reachable through this node.
     */
    private BlockDecomp blockDecomp;
    private int offset;
    private int subtreeSize;
    /**
     * Required by the decoder; released together with the other inputs after a successful decode.
     */
    private TypeTable typeTable;
    /**
     * May be null; passed to the TreeDecoder as is.
     */
    @Nullable
    private MarkerTable markerTable;
    @Nullable
    private StringDictionary stringDict;
    /**
     * Checked without the lock on every call; volatile so the fast path sees the true written by
     * whichever thread decoded.
     */
    private volatile boolean decoded;
    /**
     * Six fields are listed, one more than the constructor takes: padding is not a constructor
     * argument but is still replaced from the decoded tree.
     */
    private static final Field[] reflectedFields;

    static {
        Class<?> cls = Cs.TupleType.class;
        reflectedFields = new Field[]{
                FieldAccess.getField(cls, "padding"),
                FieldAccess.getField(cls, "id"),
                FieldAccess.getField(cls, "prefix"),
                FieldAccess.getField(cls, "markers"),
                FieldAccess.getField(cls, "elements"),
                FieldAccess.getField(cls, "type")
        };
    }

    LazyCsTupleType(BlockDecomp blockDecomp, int offset, int subtreeSize,
                    TypeTable typeTable, @Nullable MarkerTable markerTable,
                    @Nullable StringDictionary stringDict) {
        // The superclass sees a default id, empty prefix and markers, and null for the two
        // remaining arguments until ensureDecoded runs.
        super(TreeDefaults.defaultId, Space.EMPTY, Markers.EMPTY, null, null);
        this.blockDecomp = blockDecomp;
        this.offset = offset;
        this.subtreeSize = subtreeSize;
        this.typeTable = typeTable;
        this.markerTable = markerTable;
        this.stringDict = stringDict;
    }

    // Decodes the subtree on first access and copies its fields into this instance.
    private void ensureDecoded() {
        if (!decoded) {
            // Locking on this instance lets different lazy nodes decode in parallel, while two
            // threads on the same node take turns.
            synchronized (this) {
                if (!decoded) {
                    // getBytes is reached only inside the lock and only while decoded is false.
                    byte[] bytes = blockDecomp.getBytes();
                    ByteReader reader = new ByteReader(bytes, offset);
                    if (stringDict != null) {
                        reader.setDictionary(stringDict);
                    }
                    TreeDecoder decoder = new TreeDecoder(reader, typeTable, markerTable, true, false, null);
                    // Apart from the reader positioned at offset, the fixed code and subtreeSize
                    // are the only inputs this class supplies to decodeNode.
                    Tree decodedTree = decoder.decodeNode(4080, subtreeSize);
                    // Replaces the placeholders, including padding, with the decoded node's
                    // values.
                    FieldAccess.copyFields(decodedTree, this, reflectedFields);
                    blockDecomp = null;
                    typeTable = null;
                    markerTable = null;
                    stringDict = null;
                    // Must stay the last assignment: moving it before copyFields would let another
                    // thread skip the lock and read placeholders.
                    decoded = true;
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        ensureDecoded();
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        ensureDecoded();
        return super.hashCode();
    }

    @Override
    public UUID getId() {
        ensureDecoded();
        return super.getId();
    }

    @Override
    public JavaType getType() {
        ensureDecoded();
        return super.getType();
    }

    @Override
    public Cs.TupleType withPrefix(Space prefix) {
        ensureDecoded();
        return super.withPrefix(prefix);
    }

    /**
     * Decoding first means the returned list comes from the decoded tree rather than from a
     * constructor placeholder.
     */
    @Override
    public List getElements() {
        ensureDecoded();
        return super.getElements();
    }

    @Override
    public CoordinateBuilder.Expression getCoordinates() {
        ensureDecoded();
        return super.getCoordinates();
    }

    @Override
    public Cs.TupleType withId(UUID id) {
        ensureDecoded();
        return super.withId(id);
    }

    /**
     * Padding is among the copied fields, so this view is built on decoded state.
     */
    @Override
    public Cs.TupleType.Padding getPadding() {
        ensureDecoded();
        return super.getPadding();
    }

    @Override
    public Space getPrefix() {
        ensureDecoded();
        return super.getPrefix();
    }

    @Override
    public Markers getMarkers() {
        ensureDecoded();
        return super.getMarkers();
    }

    @Override
    public Cs.TupleType withMarkers(Markers markers) {
        ensureDecoded();
        return super.withMarkers(markers);
    }

    @Override
    public Cs.TupleType withElements(List elements) {
        ensureDecoded();
        return super.withElements(elements);
    }

    @Override
    public Cs.TupleType withType(JavaType type) {
        ensureDecoded();
        return super.withType(type);
    }

    @Override
    public String toString() {
        ensureDecoded();
        return super.toString();
    }

    @Override
    public String print() {
        ensureDecoded();
        return super.print();
    }

    @Override
    public List getComments() {
        ensureDecoded();
        return super.getComments();
    }

    @Override
    public String printTrimmed() {
        ensureDecoded();
        return super.printTrimmed();
    }

    @Override
    public String print(Cursor parent) {
        ensureDecoded();
        return super.print(parent);
    }

    @Override
    public String print(TreeVisitor treeVisitor) {
        ensureDecoded();
        return super.print(treeVisitor);
    }

    @Override
    public String printTrimmed(TreeVisitor treeVisitor) {
        ensureDecoded();
        return super.printTrimmed(treeVisitor);
    }

    @Override
    public String printTrimmed(Cursor parent) {
        ensureDecoded();
        return super.printTrimmed(parent);
    }

    @Override
    public boolean isScope(Tree tree) {
        ensureDecoded();
        return super.isScope(tree);
    }

    /**
     * unwrap and getSideEffects also decode first, so even these structural queries pay the decode
     * cost on their first call.
     */
    @Override
    public Expression unwrap() {
        ensureDecoded();
        return super.unwrap();
    }

    @Override
    public List getSideEffects() {
        ensureDecoded();
        return super.getSideEffects();
    }

}
