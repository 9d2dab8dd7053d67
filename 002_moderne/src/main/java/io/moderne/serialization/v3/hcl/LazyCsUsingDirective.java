/*
 * Lazily materializes a C# using directive node from serialized bytes. The constructor stores the
 * decoding inputs and gives the superclass placeholders. ensureDecoded decodes the node once under
 * a lock on this instance, copies eight listed fields by reflection, and clears the inputs. Each
 * override, the boolean queries isGlobal and isStatic included, decodes before delegating, so
 * flags read before any other access still come from the decoded tree.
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
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.Space;
import org.dorlerio.java.tree.TypeTree;
import org.dorlerio.marker.Markers;

/**
 * Lazy subclass for Cs.UsingDirective.
 */
final class LazyCsUsingDirective extends Cs.UsingDirective {

    /**
     * Cleared along with the tables after decoding; ensureDecoded reads it only while decoded is
     * false.
     */
    private BlockDecomp blockDecomp;
    private int offset;
    /**
     * Forwarded to decodeNode; kept after decoding because it is a primitive.
     */
    private int subtreeSize;
    /**
     * Input to the TreeDecoder until decoding; afterwards null.
     */
    private TypeTable typeTable;
    @Nullable
    private MarkerTable markerTable;
    @Nullable
    private StringDictionary stringDict;
    /**
     * The only state checked on the fast path; volatile makes the unlocked read see the final
     * write in ensureDecoded.
     */
    private volatile boolean decoded;
    /**
     * Eight fields, one more than the constructor's seven arguments, because padding is set only
     * by the copy.
     */
    private static final Field[] reflectedFields;

    static {
        Class<?> cls = Cs.UsingDirective.class;
        reflectedFields = new Field[]{
                FieldAccess.getField(cls, "padding"),
                FieldAccess.getField(cls, "id"),
                FieldAccess.getField(cls, "prefix"),
                FieldAccess.getField(cls, "markers"),
                FieldAccess.getField(cls, "global"),
                FieldAccess.getField(cls, "statik"),
                FieldAccess.getField(cls, "alias"),
                FieldAccess.getField(cls, "namespaceOrType")
        };
    }

    LazyCsUsingDirective(BlockDecomp blockDecomp, int offset, int subtreeSize,
                         TypeTable typeTable, @Nullable MarkerTable markerTable,
                         @Nullable StringDictionary stringDict) {
        // The values passed here last only until ensureDecoded copies the decoded fields over
        // them.
        super(TreeDefaults.defaultId, Space.EMPTY, Markers.EMPTY, null, null, null, null);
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
            synchronized (this) {
                // A second thread arriving during decoding waits on the lock, then finds decoded
                // true here and returns without decoding again.
                if (!decoded) {
                    byte[] bytes = blockDecomp.getBytes();
                    // A fresh reader starts at this node's offset.
                    ByteReader reader = new ByteReader(bytes, offset);
                    if (stringDict != null) {
                        reader.setDictionary(stringDict);
                    }
                    // The three trailing arguments are the same in every lazy class of this
                    // package shown here.
                    TreeDecoder decoder = new TreeDecoder(reader, typeTable, markerTable, true, false, null);
                    // The using directive's own node code, accompanied by subtreeSize.
                    Tree decodedTree = decoder.decodeNode(4085, subtreeSize);
                    // Copies the listed fields from the decoded node, replacing the constructor's
                    // placeholders.
                    FieldAccess.copyFields(decodedTree, this, reflectedFields);
                    // Reached only when decoding and copying returned normally, so an exception
                    // leaves the inputs in place for a retry.
                    blockDecomp = null;
                    typeTable = null;
                    markerTable = null;
                    stringDict = null;
                    decoded = true;
                }
            }
        }
    }

    /**
     * equals and hashCode both decode first, so a lazy node used as a map key hashes and compares
     * on its decoded fields.
     */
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

    /**
     * isStatic answers from decoded state.
     */
    @Override
    public boolean isStatic() {
        ensureDecoded();
        return super.isStatic();
    }

    @Override
    public UUID getId() {
        ensureDecoded();
        return super.getId();
    }

    @Override
    public Cs.UsingDirective withPrefix(Space prefix) {
        ensureDecoded();
        return super.withPrefix(prefix);
    }

    @Override
    public J.Identifier getAlias() {
        ensureDecoded();
        return super.getAlias();
    }

    @Override
    public CoordinateBuilder.Statement getCoordinates() {
        ensureDecoded();
        return super.getCoordinates();
    }

    @Override
    public Cs.UsingDirective withId(UUID id) {
        ensureDecoded();
        return super.withId(id);
    }

    @Override
    public Cs.UsingDirective.Padding getPadding() {
        ensureDecoded();
        return super.getPadding();
    }

    /**
     * Like isStatic, a plain boolean query still forces a full decode on its first call.
     */
    @Override
    public boolean isGlobal() {
        ensureDecoded();
        return super.isGlobal();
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

    /**
     * withStatic, withGlobal and the other with-methods decode first, then delegate to the
     * superclass with the decoded fields in place.
     */
    @Override
    public Cs.UsingDirective withStatic(boolean isStatic) {
        ensureDecoded();
        return super.withStatic(isStatic);
    }

    @Override
    public Cs.UsingDirective withMarkers(Markers markers) {
        ensureDecoded();
        return super.withMarkers(markers);
    }

    @Override
    public Cs.UsingDirective withAlias(J.Identifier alias) {
        ensureDecoded();
        return super.withAlias(alias);
    }

    @Override
    public Cs.UsingDirective withGlobal(boolean global) {
        ensureDecoded();
        return super.withGlobal(global);
    }

    /**
     * getNamespaceOrType returns the decoded value; namespaceOrType is one of the eight copied
     * fields.
     */
    @Override
    public TypeTree getNamespaceOrType() {
        ensureDecoded();
        return super.getNamespaceOrType();
    }

    @Override
    public Cs.UsingDirective withNamespaceOrType(TypeTree namespaceOrType) {
        ensureDecoded();
        return super.withNamespaceOrType(namespaceOrType);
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

    /**
     * isScope decodes first as well, so passing this node into a scope check triggers its
     * decoding.
     */
    @Override
    public boolean isScope(Tree tree) {
        ensureDecoded();
        return super.isScope(tree);
    }

}
