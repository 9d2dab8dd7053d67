/*
 * Holds the place of a C# unary expression node and decodes it from its serialized bytes on first
 * use. Construction only records the byte source, offset, subtree size and tables, and passes
 * placeholders to the superclass. The first call to any overridden member runs ensureDecoded,
 * which, under a lock on this instance, decodes the node, copies its seven listed fields, operator
 * and expression among them, into this object and clears the inputs. Later calls just check the
 * volatile flag and delegate.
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
 * Lazy subclass for Cs.Unary.
 */
final class LazyCsUnary extends Cs.Unary {

    /**
     * Read only inside ensureDecoded; null once the node has been decoded.
     */
    private BlockDecomp blockDecomp;
    private int offset;
    /**
     * Plain int, so unlike the reference inputs it is not cleared after decoding.
     */
    private int subtreeSize;
    private TypeTable typeTable;
    /**
     * Passed to the TreeDecoder even when null; no null check is made on it here.
     */
    @Nullable
    private MarkerTable markerTable;
    @Nullable
    private StringDictionary stringDict;
    /**
     * False until the copy into this instance has finished; volatile so threads skipping the lock
     * see that write.
     */
    private volatile boolean decoded;
    /**
     * Static and final, so the reflective lookups happen once when the class initializes. Seven
     * fields, one more than the constructor's six arguments, because padding is not among those
     * arguments.
     */
    private static final Field[] reflectedFields;

    static {
        Class<?> cls = Cs.Unary.class;
        reflectedFields = new Field[]{
                FieldAccess.getField(cls, "padding"),
                FieldAccess.getField(cls, "id"),
                FieldAccess.getField(cls, "prefix"),
                FieldAccess.getField(cls, "markers"),
                FieldAccess.getField(cls, "operator"),
                FieldAccess.getField(cls, "expression"),
                FieldAccess.getField(cls, "type")
        };
    }

    LazyCsUnary(BlockDecomp blockDecomp, int offset, int subtreeSize,
                TypeTable typeTable, @Nullable MarkerTable markerTable,
                @Nullable StringDictionary stringDict) {
        // Six placeholders, a default id, empty prefix, empty markers and three nulls, which
        // ensureDecoded later overwrites.
        super(TreeDefaults.defaultId, Space.EMPTY, Markers.EMPTY, null, null, null);
        this.blockDecomp = blockDecomp;
        this.offset = offset;
        this.subtreeSize = subtreeSize;
        this.typeTable = typeTable;
        this.markerTable = markerTable;
        this.stringDict = stringDict;
    }

    // Decodes the subtree on first access and copies its fields into this instance.
    private void ensureDecoded() {
        // Fast path: once decoded, no lock is taken.
        if (!decoded) {
            synchronized (this) {
                if (!decoded) {
                    byte[] bytes = blockDecomp.getBytes();
                    // A new reader per decode, positioned at this node's offset in the byte array.
                    ByteReader reader = new ByteReader(bytes, offset);
                    // The dictionary is attached only when one was supplied.
                    if (stringDict != null) {
                        reader.setDictionary(stringDict);
                    }
                    TreeDecoder decoder = new TreeDecoder(reader, typeTable, markerTable, true, false, null);
                    // Unary uses its own fixed node code here, distinct from the codes in the
                    // sibling lazy classes.
                    Tree decodedTree = decoder.decodeNode(4082, subtreeSize);
                    // Overwrites all seven listed fields, including padding, which the constructor
                    // never set.
                    FieldAccess.copyFields(decodedTree, this, reflectedFields);
                    // Dropping these references means this node, once decoded, no longer keeps the
                    // bytes and tables reachable.
                    blockDecomp = null;
                    typeTable = null;
                    markerTable = null;
                    stringDict = null;
                    // Set after every copy and clear; a thread that sees true can read the fields
                    // without locking.
                    decoded = true;
                }
            }
        }
    }

    /**
     * Without decoding, two undecoded unary nodes would be compared on their placeholder values.
     */
    @Override
    public boolean equals(Object obj) {
        ensureDecoded();
        return super.equals(obj);
    }

    @Override
    public String toString() {
        ensureDecoded();
        return super.toString();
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
    public Cs.Unary withPrefix(Space prefix) {
        ensureDecoded();
        return super.withPrefix(prefix);
    }

    @Override
    public CoordinateBuilder.Statement getCoordinates() {
        ensureDecoded();
        return super.getCoordinates();
    }

    @Override
    public Cs.Unary withId(UUID id) {
        ensureDecoded();
        return super.withId(id);
    }

    @Override
    public Expression getExpression() {
        ensureDecoded();
        return super.getExpression();
    }

    @Override
    public Cs.Unary.Padding getPadding() {
        ensureDecoded();
        return super.getPadding();
    }

    /**
     * Operator and expression are taken only from the decoded tree, so their getters must decode
     * first.
     */
    @Override
    public Cs.Unary.Type getOperator() {
        ensureDecoded();
        return super.getOperator();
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
     * The superclass works from decoded fields rather than placeholders when it builds the result.
     */
    @Override
    public Cs.Unary withExpression(Expression expression) {
        ensureDecoded();
        return super.withExpression(expression);
    }

    @Override
    public Cs.Unary withOperator(Cs.Unary.Type operator) {
        ensureDecoded();
        return super.withOperator(operator);
    }

    @Override
    public Cs.Unary withMarkers(Markers markers) {
        ensureDecoded();
        return super.withMarkers(markers);
    }

    @Override
    public List getSideEffects() {
        ensureDecoded();
        return super.getSideEffects();
    }

    @Override
    public Cs.Unary withType(JavaType type) {
        ensureDecoded();
        return super.withType(type);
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
     * Like every other override, unwrap triggers decoding on its first call even if no field is
     * otherwise read.
     */
    @Override
    public Expression unwrap() {
        ensureDecoded();
        return super.unwrap();
    }

}
