/*
 * Holds the place of an HCL index position and decodes it from its serialized block only on first
 * use, while already being a real Hcl.Index.Position. The constructor stores where the subtree
 * starts, its size and the tables needed to read it. ensureLoaded decodes it once under a lock,
 * passes five inherited fields to FieldAccess.populate with the result and this instance, and then
 * drops the decoding inputs. Each overridden public method loads first and then defers to the
 * inherited implementation.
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
import org.dorlerio.hcl.tree.Expression;
import org.dorlerio.hcl.tree.Hcl;
import org.dorlerio.hcl.tree.Space;
import org.dorlerio.marker.Markers;

/**
 * Lazy placeholder for {@link Hcl.Index.Position}.
 *
 * <p>Extends the real {@link Hcl.Index.Position} so that {@code instanceof} checks
 * work without materialization.
 * All public methods call {@link #ensureLoaded()} to materialize
 * on first access.
 */
final class LazyHclIndexPosition extends Hcl.Index.Position {
    /**
     * Padding is listed alongside the other four fields because getPadding is also answered from
     * an inherited field.
     */
    private static final Field[] HCL_FIELDS = {
            FieldAccess.getField(Hcl.Index.Position.class, "padding"),
            FieldAccess.getField(Hcl.Index.Position.class, "id"),
            FieldAccess.getField(Hcl.Index.Position.class, "prefix"),
            FieldAccess.getField(Hcl.Index.Position.class, "markers"),
            FieldAccess.getField(Hcl.Index.Position.class, "position")
    };

    /**
     * These are kept only until loading succeeds; block and the three tables are then set to null,
     * while offset and subtreeSize remain.
     */
    private BlockDecomp block;
    private int offset;
    private int subtreeSize;
    private TypeTable typeTable;
    private @Nullable MarkerTable markerTable;
    private @Nullable StringDictionary stringDict;
    /**
     * The volatile write at the end of loading publishes the populated fields to threads that read
     * true without taking the lock.
     */
    private volatile boolean loaded;

    LazyHclIndexPosition(BlockDecomp block, int offset, int subtreeSize, TypeTable typeTable,
                    @Nullable MarkerTable markerTable, @Nullable StringDictionary stringDict) {
        // Until ensureLoaded runs, the inherited id, prefix and markers hold these defaults, and
        // position is null.
        super(TreeDefaults.ID, Space.EMPTY, Markers.EMPTY, null);
        this.block = block;
        this.offset = offset;
        this.subtreeSize = subtreeSize;
        this.typeTable = typeTable;
        this.markerTable = markerTable;
        this.stringDict = stringDict;
    }

    /**
     * The first test avoids locking once the node is loaded, and the repeat test under the lock
     * stops a thread that waited from decoding again. An exception from decoding leaves everything
     * in place, so a later call retries.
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
                    Tree subtree = treeDecoder.decode(8013, subtreeSize);
                    FieldAccess.populate(subtree, this, HCL_FIELDS);
                    // Nothing reads the inputs after loaded is true, so clearing them lets the
                    // block and tables be reclaimed.
                    block = null;
                    typeTable = null;
                    markerTable = null;
                    stringDict = null;
                    loaded = true;
                }
            }
        }
    }

    @Override
    public final boolean equals(Object o) {
        // Equality, like hashCode below, depends on the inherited fields, so it forces this
        // instance to load.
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
    public final Hcl.Index.Position withPrefix(Space prefix) {
        ensureLoaded();
        return super.withPrefix(prefix);
    }
    @Override
    public final Hcl.Index.Position withId(UUID id) {
        ensureLoaded();
        return super.withId(id);
    }
    @Override
    public final Space getPrefix() {
        ensureLoaded();
        return super.getPrefix();
    }
    @Override
    public final Hcl.Index.Position.Padding getPadding() {
        // Padding is among the populated fields, so it too is read only after loading.
        ensureLoaded();
        return super.getPadding();
    }
    @Override
    public final Expression getPosition() {
        ensureLoaded();
        return super.getPosition();
    }
    @Override
    public final Markers getMarkers() {
        ensureLoaded();
        return super.getMarkers();
    }
    @Override
    public final Hcl.Index.Position withMarkers(Markers markers) {
        ensureLoaded();
        return super.withMarkers(markers);
    }
    @Override
    public final Hcl.Index.Position withPosition(Expression position) {
        ensureLoaded();
        return super.withPosition(position);
    }
    @Override
    public final String print(Cursor cursor) {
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
