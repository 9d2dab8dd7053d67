/*
 * Holds the place of a JS.Import node in a decoded tree and fills itself in from compressed bytes
 * the first time any method is called. The constructor gives the superclass an empty list and
 * nulls and records the source block, offset, size and tables. ensureLoaded decodes the subtree,
 * copies the listed JS.Import fields into this instance by reflection, clears the inputs and sets
 * a volatile flag. Every override calls ensureLoaded before delegating, so all reads, withers,
 * equality and printing act on the decoded node.
 */
package io.moderne.serialization.v3.hcl;

import io.moderne.serialization.v3.BlockDecomp;
import io.moderne.serialization.v3.ByteReader;
import io.moderne.serialization.v3.FieldAccess;
import io.moderne.serialization.v3.MarkerTable;
import io.moderne.serialization.v3.StringDictionary;
import io.moderne.serialization.v3.TypeTable;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Cursor;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.java.tree.CoordinateBuilder;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.Space;
import org.dorlerio.javascript.tree.JS;
import org.dorlerio.marker.Markers;

/**
 * Lazy loader for JS.Import.
 *
 */
final class LazyJsImport extends JS.Import {

    /**
     * Source of this node's bytes. It is null once loaded.
     */
    private BlockDecomp source;
    /**
     * Where this node's encoding begins in the decompressed data.
     */
    private int offset;
    /**
     * Forwarded to readTree together with this class's constant.
     */
    private int subtreeSize;
    /**
     * Decoder tables. Only markerTable and stringDict may be null. All are set to null after a
     * successful load.
     */
    private TypeTable typeTable;
    private @Nullable MarkerTable markerTable;
    private @Nullable StringDictionary stringDict;

    /**
     * Guards the one-time load. Reading it needs no lock because it is volatile.
     */
    private volatile boolean loaded;

    LazyJsImport(BlockDecomp source, int offset, int subtreeSize,
                 TypeTable typeTable, @Nullable MarkerTable markerTable,
                 @Nullable StringDictionary stringDict) {
        // Placeholder values only; they are replaced wholesale by the reflective copy in
        // ensureLoaded.
        super(TreeDefaults.PLACEHOLDER_ID, Space.EMPTY, Markers.EMPTY, Collections.emptyList(), null, null, null, null);
        this.source = source;
        this.offset = offset;
        this.subtreeSize = subtreeSize;
        this.typeTable = typeTable;
        this.markerTable = markerTable;
        this.stringDict = stringDict;
    }

    /**
     * Loads at most once, using a double-checked lock on this instance. If any step throws, the
     * flag and inputs are unchanged, so the load can be retried by the next call.
     */
    private void ensureLoaded() {
        if (!loaded) {
            synchronized (this) {
                if (loaded) return;
                byte[] data = source.decompress();
                ByteReader reader = new ByteReader(data, offset);
                // Skipped when no dictionary was supplied.
                if (stringDict != null) {
                    reader.setDictionary(stringDict);
                }
                TreeDecoder decoder = new TreeDecoder(reader, typeTable, markerTable, true, false, null);
                // Decodes with 9022, the constant this class passes, and the stored size.
                Tree tree = decoder.readTree(9022, subtreeSize);
                // Overwrites the nine listed fields on this instance with the decoded node's
                // values, including the placeholder id.
                FieldAccess.copyFields(tree, this, reflectedFields);
                // Releases the block and tables for collection. After this, only the loaded flag
                // keeps ensureLoaded from reaching a null source.
                source = null;
                typeTable = null;
                markerTable = null;
                stringDict = null;
                // The volatile write comes last, so threads that skip the lock see a complete
                // node.
                this.loaded = true;
            }
        }
    }

    /**
     * Built once at class initialization from JS.Import's declared fields. A field missing here
     * would keep its constructor placeholder after loading.
     */
    private static final Field[] reflectedFields = {
            FieldAccess.findField(JS.Import.class, "padding"),
            FieldAccess.findField(JS.Import.class, "id"),
            FieldAccess.findField(JS.Import.class, "prefix"),
            FieldAccess.findField(JS.Import.class, "markers"),
            FieldAccess.findField(JS.Import.class, "modifiers"),
            FieldAccess.findField(JS.Import.class, "importClause"),
            FieldAccess.findField(JS.Import.class, "moduleSpecifier"),
            FieldAccess.findField(JS.Import.class, "attributes"),
            FieldAccess.findField(JS.Import.class, "initializer")
    };

    /**
     * Equality and hash code depend on the decoded fields, so both load first.
     */
    @Override public boolean equals(Object o) { ensureLoaded(); return super.equals(o); }
    @Override public int hashCode() { ensureLoaded(); return super.hashCode(); }
    @Override public List getModifiers() { ensureLoaded(); return super.getModifiers(); }
    @Override public UUID getId() { ensureLoaded(); return super.getId(); }
    @Override public JS.ImportAttributes getAttributes() { ensureLoaded(); return super.getAttributes(); }
    @Override public JS.Import withPrefix(Space prefix) { ensureLoaded(); return super.withPrefix(prefix); }
    /**
     * Withers load first, so the fields that are not being replaced come from the decoded node.
     */
    @Override public JS.Import withInitializer(Expression initializer) { ensureLoaded(); return super.withInitializer(initializer); }
    @Override public JS.Import withAttributes(JS.ImportAttributes attributes) { ensureLoaded(); return super.withAttributes(attributes); }
    @Override public CoordinateBuilder.Statement getCoordinates() { ensureLoaded(); return super.getCoordinates(); }
    @Override public JS.Import withId(UUID id) { ensureLoaded(); return super.withId(id); }
    @Override public JS.Import.Padding getPadding() { ensureLoaded(); return super.getPadding(); }
    @Override public Expression getInitializer() { ensureLoaded(); return super.getInitializer(); }
    @Override public Space getPrefix() { ensureLoaded(); return super.getPrefix(); }
    @Override public JS.Import withModifiers(List modifiers) { ensureLoaded(); return super.withModifiers(modifiers); }
    @Override public JS.ImportClause getImportClause() { ensureLoaded(); return super.getImportClause(); }
    @Override public JS.Import withImportClause(JS.ImportClause importClause) { ensureLoaded(); return super.withImportClause(importClause); }
    @Override public Expression getModuleSpecifier() { ensureLoaded(); return super.getModuleSpecifier(); }
    @Override public JS.Import withModuleSpecifier(Expression moduleSpecifier) { ensureLoaded(); return super.withModuleSpecifier(moduleSpecifier); }
    @Override public Markers getMarkers() { ensureLoaded(); return super.getMarkers(); }
    @Override public JS.Import withMarkers(Markers markers) { ensureLoaded(); return super.withMarkers(markers); }

    /**
     * Text output, comments, printing and scope checks all load first so they describe the real
     * import.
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
