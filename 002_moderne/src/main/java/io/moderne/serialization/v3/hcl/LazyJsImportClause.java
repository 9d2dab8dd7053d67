/*
 * Lazily materializes a JS.ImportClause node from a compressed block. It stores only the location
 * and the decoder tables until a method needs the node's data. On the first such call,
 * ensureLoaded decompresses, decodes the subtree at the stored offset, and copies the decoded
 * clause's fields onto this instance. It then clears the inputs and marks the node loaded.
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
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.Space;
import org.dorlerio.javascript.tree.JS;
import org.dorlerio.marker.Markers;

/**
 * Lazy loader for JS.ImportClause.
 *
 */
final class LazyJsImportClause extends JS.ImportClause {

    /**
     * Compressed block containing this clause. It is cleared after loading.
     */
    private BlockDecomp source;
    /**
     * Starting offset of the clause in the decompressed bytes.
     */
    private int offset;
    /**
     * Second argument to readTree.
     */
    private int subtreeSize;
    /**
     * Tables for decoding. markerTable and stringDict are optional. All three are cleared after
     * loading.
     */
    private TypeTable typeTable;
    private @Nullable MarkerTable markerTable;
    private @Nullable StringDictionary stringDict;

    /**
     * Volatile flag that makes the copied fields visible to threads reading without the lock.
     */
    private volatile boolean loaded;

    LazyJsImportClause(BlockDecomp source, int offset, int subtreeSize,
      TypeTable typeTable, @Nullable MarkerTable markerTable,
      @Nullable StringDictionary stringDict) {
        // Placeholder values, including false for the boolean argument. Loading replaces them
        // before any override returns.
        super(TreeDefaults.PLACEHOLDER_ID, Space.EMPTY, Markers.EMPTY, false, null, null);
        this.source = source;
        this.offset = offset;
        this.subtreeSize = subtreeSize;
        this.typeTable = typeTable;
        this.markerTable = markerTable;
        this.stringDict = stringDict;
    }

    /**
     * Double-checked: the outer test avoids locking once loaded, and the inner test prevents a
     * duplicate decode. A failure inside leaves the node unloaded and retryable.
     */
    private void ensureLoaded() {
        if (!loaded) {
            synchronized (this) {
                if (loaded) return;
                byte[] data = source.decompress();
                ByteReader reader = new ByteReader(data, offset);
                if (stringDict != null) {
                    reader.setDictionary(stringDict);
                }
                TreeDecoder decoder = new TreeDecoder(reader, typeTable, markerTable, true, false, null);
                // This class passes 9025 as the readTree constant.
                Tree tree = decoder.readTree(9025, subtreeSize);
                // Copies the seven listed fields, including the primitive typeOnly, from the
                // decoded clause onto this one.
                FieldAccess.copyFields(tree, this, reflectedFields);
                // Clearing frees the inputs, so the loaded flag must block any second run.
                source = null;
                typeTable = null;
                markerTable = null;
                stringDict = null;
                this.loaded = true;
            }
        }
    }

    /**
     * Resolved once per class. The names must exist on JS.ImportClause, or the copy cannot set
     * them.
     */
    private static final Field[] reflectedFields = {
            FieldAccess.findField(JS.ImportClause.class, "padding"),
            FieldAccess.findField(JS.ImportClause.class, "id"),
            FieldAccess.findField(JS.ImportClause.class, "prefix"),
            FieldAccess.findField(JS.ImportClause.class, "markers"),
            FieldAccess.findField(JS.ImportClause.class, "typeOnly"),
            FieldAccess.findField(JS.ImportClause.class, "name"),
            FieldAccess.findField(JS.ImportClause.class, "namedBindings")
    };

    /**
     * Loads first so equality and hashing compare decoded values.
     */
    @Override public boolean equals(Object o) { ensureLoaded(); return super.equals(o); }
    @Override public int hashCode() { ensureLoaded(); return super.hashCode(); }
    @Override public UUID getId() { ensureLoaded(); return super.getId(); }
    @Override public JS.ImportClause withPrefix(Space prefix) { ensureLoaded(); return super.withPrefix(prefix); }
    @Override public JS.ImportClause withId(UUID id) { ensureLoaded(); return super.withId(id); }
    @Override public J.Identifier getName() { ensureLoaded(); return super.getName(); }
    @Override public JS.ImportClause withName(J.Identifier name) { ensureLoaded(); return super.withName(name); }
    @Override public JS.ImportClause.Padding getPadding() { ensureLoaded(); return super.getPadding(); }
    @Override public Space getPrefix() { ensureLoaded(); return super.getPrefix(); }
    @Override public Expression getNamedBindings() { ensureLoaded(); return super.getNamedBindings(); }
    @Override public JS.ImportClause withNamedBindings(Expression namedBindings) { ensureLoaded(); return super.withNamedBindings(namedBindings); }
    @Override public Markers getMarkers() { ensureLoaded(); return super.getMarkers(); }
    /**
     * Loads before delegating, since the superclass builds on the current, decoded field values.
     */
    @Override public JS.ImportClause withTypeOnly(boolean typeOnly) { ensureLoaded(); return super.withTypeOnly(typeOnly); }
    /**
     * Before loading, this would report the false placeholder, so the load must come first.
     */
    @Override public boolean isTypeOnly() { ensureLoaded(); return super.isTypeOnly(); }
    @Override public JS.ImportClause withMarkers(Markers markers) { ensureLoaded(); return super.withMarkers(markers); }

    /**
     * Printing and scope methods load first so their output reflects the decoded clause.
     */
    @Override public String toString() { ensureLoaded(); return super.toString(); }
    @Override public List getComments() { ensureLoaded(); return super.getComments(); }
    @Override public String print() { ensureLoaded(); return super.print(); }
    @Override public String printTrimmed() { ensureLoaded(); return super.printTrimmed(); }
    @Override public String print(Cursor cursor) { ensureLoaded(); return super.print(cursor); }
    @Override public String print(TreeVisitor visitor) { ensureLoaded(); return super.print(visitor); }
    @Override public String printTrimmed(TreeVisitor visitor) { ensureLoaded(); return super.printTrimmed(visitor); }
    @Override public String printTrimmed(Cursor cursor) { ensureLoaded(); return super.printTrimmed(cursor); }
    @Override public boolean isScope(Tree scope) { ensureLoaded(); return super.isScope(scope); }
}
