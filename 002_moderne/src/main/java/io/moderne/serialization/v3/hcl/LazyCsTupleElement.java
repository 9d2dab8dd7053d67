/*
 * Stands in for a C# tuple element tree node whose encoded bytes are decoded only when the node is
 * first used. The constructor gives the superclass placeholder values and keeps the byte source,
 * start offset, subtree size and lookup tables. Each overridden getter, with-method, printer,
 * equals, hashCode and toString calls ensureDecoded and then delegates to the superclass.
 * ensureDecoded runs a TreeDecoder once, copies the decoded node's fields into this instance by
 * reflection, and then drops the decoding inputs.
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
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.Space;
import org.dorlerio.java.tree.TypeTree;
import org.dorlerio.marker.Markers;

/**
 * Lazy subclass for Cs.TupleElement.
 */
final class LazyCsTupleElement extends Cs.TupleElement {

    /**
     * Source of the encoded bytes; set to null after a successful decode, so it is dereferenced
     * only while decoded is false.
     */
    private BlockDecomp blockDecomp;
    /**
     * Position in the byte array where this node's encoding starts; the ByteReader begins reading
     * here.
     */
    private int offset;
    private int subtreeSize;
    private TypeTable typeTable;
    @Nullable
    private MarkerTable markerTable;
    /**
     * Optional; when null the ByteReader is left without a dictionary.
     */
    @Nullable
    private StringDictionary stringDict;
    /**
     * Volatile so the unlocked check in ensureDecoded sees the value written inside another
     * thread's synchronized block.
     */
    private volatile boolean decoded;
    /**
     * Looked up once per class in the static block and shared by every instance; only the fields
     * named here are handed to copyFields.
     */
    private static final Field[] reflectedFields;

    static {
        Class<?> cls = Cs.TupleElement.class;
        reflectedFields = new Field[]{
                FieldAccess.getField(cls, "id"),
                FieldAccess.getField(cls, "prefix"),
                FieldAccess.getField(cls, "markers"),
                FieldAccess.getField(cls, "type"),
                FieldAccess.getField(cls, "name")
        };
    }

    LazyCsTupleElement(BlockDecomp blockDecomp, int offset, int subtreeSize,
                       TypeTable typeTable, @Nullable MarkerTable markerTable,
                       @Nullable StringDictionary stringDict) {
        // Placeholder values; ensureDecoded overwrites the fields listed in reflectedFields on
        // first use.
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
        // Double-checked locking: the outer test avoids the lock after decoding, and the inner
        // test stops two threads that both saw false from decoding twice.
        if (!decoded) {
            synchronized (this) {
                if (!decoded) {
                    byte[] bytes = blockDecomp.getBytes();
                    ByteReader reader = new ByteReader(bytes, offset);
                    if (stringDict != null) {
                        reader.setDictionary(stringDict);
                    }
                    TreeDecoder decoder = new TreeDecoder(reader, typeTable, markerTable, true, false, null);
                    // The numeric code is fixed per lazy class; the tuple type, unary and using
                    // directive classes each pass a different one.
                    Tree decodedTree = decoder.decodeNode(4078, subtreeSize);
                    FieldAccess.copyFields(decodedTree, this, reflectedFields);
                    // Inputs are released only after the copy succeeds; if decoding throws, they
                    // remain and decoded stays false, so the next call tries again.
                    blockDecomp = null;
                    typeTable = null;
                    markerTable = null;
                    stringDict = null;
                    // Written last so that a thread reading true without the lock also sees the
                    // copied fields, through the happens-before ordering of the volatile write.
                    decoded = true;
                }
            }
        }
    }

    @Override
    public J.Identifier getName() {
        ensureDecoded();
        return super.getName();
    }

    @Override
    public boolean equals(Object obj) {
        // Comparison runs on decoded values; without this it would compare the constructor
        // placeholders.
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
    public TypeTree getType() {
        ensureDecoded();
        return super.getType();
    }

    @Override
    public Cs.TupleElement withPrefix(Space prefix) {
        // Decoding first lets the superclass work from the decoded fields rather than
        // placeholders.
        ensureDecoded();
        return super.withPrefix(prefix);
    }

    @Override
    public Cs.TupleElement withId(UUID id) {
        ensureDecoded();
        return super.withId(id);
    }

    @Override
    public Cs.TupleElement withName(J.Identifier name) {
        ensureDecoded();
        return super.withName(name);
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
    public Cs.TupleElement withMarkers(Markers markers) {
        ensureDecoded();
        return super.withMarkers(markers);
    }

    @Override
    public Cs.TupleElement withType(TypeTree type) {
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

}
