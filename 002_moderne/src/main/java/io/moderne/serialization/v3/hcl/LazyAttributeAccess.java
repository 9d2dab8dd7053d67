/*
 * Defers decoding of an HCL attribute-access node (type id 8001) until one of its members is first
 * used, in the same way as the other lazy HCL nodes in this package. The constructor stores the
 * compressed block, offset, subtree size and tables, and gives the superclass placeholders.
 * ensureInitialized decompresses the block, decodes the subtree, copies the six listed fields onto
 * this instance and then drops the source references. Each override calls ensureInitialized before
 * delegating to the superclass.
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
 * Lazy proxy for {@link Hcl.AttributeAccess} (type id 8001).
 */
final class LazyAttributeAccess extends Hcl.AttributeAccess {

    /**
     * Decoding inputs; all of them are cleared once ensureInitialized succeeds and are not read
     * afterwards.
     */
    private BlockDecomp source;
    private int offset;
    private int subtreeSize;
    private TypeTable typeTable;
    private @Nullable MarkerTable markerTable;
    private @Nullable StringDictionary stringDict;

    /**
     * Volatile, so that seeing true guarantees the copied fields are visible to the reading
     * thread.
     */
    private volatile boolean initialized;

    /**
     * The six superclass fields filled from the decoded node; id, prefix and markers are included,
     * so every placeholder passed to super is replaced.
     */
    private static final Field[] reflectedFields = new Field[] {
            FieldAccess.getField(Hcl.AttributeAccess.class, "padding"),
            FieldAccess.getField(Hcl.AttributeAccess.class, "id"),
            FieldAccess.getField(Hcl.AttributeAccess.class, "prefix"),
            FieldAccess.getField(Hcl.AttributeAccess.class, "markers"),
            FieldAccess.getField(Hcl.AttributeAccess.class, "attribute"),
            FieldAccess.getField(Hcl.AttributeAccess.class, "name")
    };

    LazyAttributeAccess(BlockDecomp source, int offset, int subtreeSize,
                        TypeTable typeTable, @Nullable MarkerTable markerTable,
                        @Nullable StringDictionary stringDict) {
        // Sentinel id, empty prefix and markers, and null for the two remaining constructor
        // arguments, all overwritten on decode.
        super(LazyLoadable.ID_SENTINEL, Space.EMPTY, Markers.EMPTY, null, null);
        this.source = source;
        this.offset = offset;
        this.subtreeSize = subtreeSize;
        this.typeTable = typeTable;
        this.markerTable = markerTable;
        this.stringDict = stringDict;
    }

    /**
     * Checks the flag outside and again inside the lock, so only one thread decodes. A throw from
     * decompress or decode leaves the flag false and the inputs intact, so a later call retries.
     */
    private void ensureInitialized() {
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    byte[] bytes = source.decompress();
                    ByteReader reader = new ByteReader(bytes, offset);
                    if (stringDict != null) {
                        reader.setDictionary(stringDict);
                    }
                    TreeDecoder decoder = new TreeDecoder(
                            reader, typeTable, markerTable, true, false, null);
                    // Type id 8001 tells the decoder to build an Hcl.AttributeAccess from the
                    // bytes at offset.
                    Tree decoded = decoder.decode(8001, subtreeSize);
                    FieldAccess.copyFields(decoded, this, reflectedFields);

                    // Dropping these references lets the block and tables be garbage collected
                    // once this node no longer needs them.
                    source = null;
                    typeTable = null;
                    markerTable = null;
                    stringDict = null;
                    // Set last, so the volatile write publishes the copied fields and cleared
                    // references together.
                    initialized = true;
                }
            }
        }
    }

    /**
     * equals and hashCode decode first, so two proxies compare by decoded content rather than by
     * the shared sentinel id.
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
    public Hcl.Identifier getName() { ensureInitialized(); return super.getName(); }

    /**
     * The with-methods decode first, so the new instance made by the superclass copies decoded
     * fields, not placeholders.
     */
    @Override
    public Hcl.AttributeAccess withPrefix(Space prefix) { ensureInitialized(); return super.withPrefix(prefix); }

    @Override
    public Expression getAttribute() { ensureInitialized(); return super.getAttribute(); }

    @Override
    public Hcl.AttributeAccess withId(UUID id) { ensureInitialized(); return super.withId(id); }

    @Override
    public Hcl.AttributeAccess.Padding getPadding() { ensureInitialized(); return super.getPadding(); }

    @Override
    public Space getPrefix() { ensureInitialized(); return super.getPrefix(); }

    @Override
    public Markers getMarkers() { ensureInitialized(); return super.getMarkers(); }

    @Override
    public Hcl.AttributeAccess withMarkers(Markers markers) { ensureInitialized(); return super.withMarkers(markers); }

    @Override
    public Hcl.AttributeAccess withType(Hcl.Identifier type) { ensureInitialized(); return super.withType(type); }

    @Override
    public Hcl.AttributeAccess withName(Hcl.Identifier name) { ensureInitialized(); return super.withName(name); }

    @Override
    public Hcl.AttributeAccess withAttribute(Expression attribute) { ensureInitialized(); return super.withAttribute(attribute); }

    /**
     * Coordinates, printing and scope checks read node state, so they decode before delegating
     * too.
     */
    @Override
    public CoordinateBuilder.Expression getCoordinates() { ensureInitialized(); return super.getCoordinates(); }

    @Override
    public String print(Cursor cursor) { ensureInitialized(); return super.print(cursor); }

    @Override
    public String print(TreeVisitor visitor) { ensureInitialized(); return super.print(visitor); }

    @Override
    public String printTrimmed(TreeVisitor visitor) { ensureInitialized(); return super.printTrimmed(visitor); }

    @Override
    public String printTrimmed(Cursor cursor) { ensureInitialized(); return super.printTrimmed(cursor); }

    /**
     * Any superclass method that is not overridden here skips ensureInitialized and could read the
     * placeholders.
     */
    @Override
    public boolean isScope(Tree tree) { ensureInitialized(); return super.isScope(tree); }
}
