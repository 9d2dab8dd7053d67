/*
 * Defers decoding of an HCL index node from a serialized block until one of its methods is first
 * called, while already being a real Hcl.Index for type checks. The constructor keeps only the
 * block, the start offset, the subtree size and the decoding tables. ensureLoaded decodes the
 * subtree once, hands the listed fields to FieldAccess.populate with the result and this instance,
 * and then drops the decoding inputs. Every overridden public method calls ensureLoaded before
 * delegating to the inherited implementation, which reads the inherited fields.
 */
package io.moderne.serialization.v3.hcl;

import io.moderne.serialization.v3.BlockDecomp;
import io.moderne.serialization.v3.ByteReader;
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
 * Lazy placeholder for {@link Hcl.Index}.
 *
 * <p>Extends the real {@link Hcl.Index} so that {@code instanceof} checks
 * work without materialization.
 * All public methods call {@link #ensureLoaded()} to materialize
 * on first access.
 */
final class LazyHclIndex extends Hcl.Index {
    /**
     * These inherited Hcl.Index fields are passed to FieldAccess.populate together with the
     * decoded subtree and this instance. Until then, the inherited getters return what the super
     * constructor was given.
     */
    private static final Field[] HCL_FIELDS = {
            FieldAccess.getField(Hcl.Index.class, "id"),
            FieldAccess.getField(Hcl.Index.class, "prefix"),
            FieldAccess.getField(Hcl.Index.class, "markers"),
            FieldAccess.getField(Hcl.Index.class, "indexed"),
            FieldAccess.getField(Hcl.Index.class, "position")
    };

    /**
     * Decoding inputs are held only until the first load; ensureLoaded sets block and the three
     * tables to null afterwards, while offset and subtreeSize stay.
     */
    private BlockDecomp block;
    private int offset;
    private int subtreeSize;
    private TypeTable typeTable;
    private @Nullable MarkerTable markerTable;
    private @Nullable StringDictionary stringDict;
    /**
     * Volatile, so a thread that reads true also sees the fields written during loading; this is
     * what lets the first check skip the lock.
     */
    private volatile boolean loaded;

    LazyHclIndex(BlockDecomp block, int offset, int subtreeSize, TypeTable typeTable,
                    @Nullable MarkerTable markerTable, @Nullable StringDictionary stringDict) {
        // The inherited fields start as an empty prefix, empty markers, and null indexed and
        // position, and they keep these values until ensureLoaded runs.
        super(TreeDefaults.ID, Space.EMPTY, Markers.EMPTY, null, null);
        this.block = block;
        this.offset = offset;
        this.subtreeSize = subtreeSize;
        this.typeTable = typeTable;
        this.markerTable = markerTable;
        this.stringDict = stringDict;
    }

    /**
     * Double-checked locking: the unlocked test keeps later calls cheap, and the second test under
     * the lock stops two threads from decoding the same subtree. If decoding throws, loaded stays
     * false and the inputs are kept, so the next call tries again.
     */
    private void ensureLoaded() {
        if (!loaded) {
            synchronized (this) {
                if (!loaded) {
                    byte[] data = block.bytes();
                    ByteReader reader = new ByteReader(data, offset);
                    if (stringDict != null) {
                        reader.setDictionary(stringDict);
                    }
                    TreeDecoder treeDecoder = new TreeDecoder(reader, typeTable, markerTable, true, false, null);
                    Tree subtree = treeDecoder.decode(8014, subtreeSize);
                    FieldAccess.populate(subtree, this, HCL_FIELDS);
                    // The inputs are cleared so the block and tables can be reclaimed; nothing
                    // reads them again because loaded becomes true just below.
                    block = null;
                    typeTable = null;
                    markerTable = null;
                    stringDict = null;
                    // Written last, so no thread can see true before the fields are populated.
                    loaded = true;
                }
            }
        }
    }

    @Override
    public final boolean equals(Object o) {
        // Equality and hashing depend on the inherited fields, so comparing or hashing an unloaded
        // node triggers decoding.
        ensureLoaded();
        return super.equals(o);
    }
    @Override
    public final String toString() {
        ensureLoaded();
        return super.toString();
    }
    @Override
    public final int hashCode() {
        ensureLoaded();
        return super.hashCode();
    }
    @Override
    public final UUID getId() {
        ensureLoaded();
        return super.getId();
    }
    @Override
    public final Hcl.Index withPrefix(Space prefix) {
        // Each with-method loads first, so the inherited implementation works from decoded fields
        // rather than the constructor defaults.
        ensureLoaded();
        return super.withPrefix(prefix);
    }
    @Override
    public final Hcl.Index withId(UUID id) {
        ensureLoaded();
        return super.withId(id);
    }
    @Override
    public final Space getPrefix() {
        ensureLoaded();
        return super.getPrefix();
    }
    @Override
    public final Hcl.Index.Position getPosition() {
        ensureLoaded();
        return super.getPosition();
    }
    @Override
    public final Markers getMarkers() {
        ensureLoaded();
        return super.getMarkers();
    }
    @Override
    public final Expression getIndexed() {
        ensureLoaded();
        return super.getIndexed();
    }
    @Override
    public final Hcl.Index withIndexed(Expression indexed) {
        ensureLoaded();
        return super.withIndexed(indexed);
    }
    @Override
    public final Hcl.Index withMarkers(Markers markers) {
        ensureLoaded();
        return super.withMarkers(markers);
    }
    @Override
    public final Hcl.Index withPosition(Hcl.Index.Position position) {
        ensureLoaded();
        return super.withPosition(position);
    }
    @Override
    public final CoordinateBuilder.Expression getCoordinates() {
        ensureLoaded();
        return super.getCoordinates();
    }
    @Override
    public final String print(Cursor cursor) {
        // Printing depends on the node's content, so it loads first like every other method.
        ensureLoaded();
        return super.print(cursor);
    }
    @Override
    public final String print(TreeVisitor visitor) {
        ensureLoaded();
        return super.print(visitor);
    }
    @Override
    public final String printTrimmed(TreeVisitor visitor) {
        ensureLoaded();
        return super.printTrimmed(visitor);
    }
    @Override
    public final String printTrimmed(Cursor cursor) {
        ensureLoaded();
        return super.printTrimmed(cursor);
    }
    @Override
    public final boolean isScope(Tree tree) {
        ensureLoaded();
        return super.isScope(tree);
    }
}
