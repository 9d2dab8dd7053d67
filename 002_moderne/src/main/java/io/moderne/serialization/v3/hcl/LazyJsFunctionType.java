/*
 * Defers decoding of a JS.FunctionType node until first use, keeping only where its bytes are and
 * the tables needed to read them. Until then the superclass holds placeholders: an empty list, a
 * shared placeholder id and nulls. Each override runs ensureLoaded, which decompresses the block,
 * reads the subtree from the stored offset and copies every listed field of the decoded node onto
 * this instance. After a successful load the block and tables are released and the flag is set, so
 * the decode happens once per instance.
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
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Space;
import org.dorlerio.javascript.tree.JS;
import org.dorlerio.marker.Markers;

/**
 * Lazy loader for JS.FunctionType.
 *
 */
final class LazyJsFunctionType extends JS.FunctionType {

    /**
     * Block whose decompressed bytes contain this node. It becomes null after loading.
     */
    private BlockDecomp source;
    /**
     * Start offset of this node inside the decompressed bytes. It is handed to the reader.
     */
    private int offset;
    /**
     * Given to readTree as its second argument, next to this class's constant.
     */
    private int subtreeSize;
    /**
     * Lookup tables for the decoder. markerTable and stringDict may be null. All are released
     * after a successful load.
     */
    private TypeTable typeTable;
    private @Nullable MarkerTable markerTable;
    private @Nullable StringDictionary stringDict;

    /**
     * Volatile so that the unsynchronized check in ensureLoaded sees the fields written before the
     * flag was set.
     */
    private volatile boolean loaded;

    LazyJsFunctionType(BlockDecomp source, int offset, int subtreeSize,
                       TypeTable typeTable, @Nullable MarkerTable markerTable,
                       @Nullable StringDictionary stringDict) {
        // None of these placeholder arguments stay visible, since every accessor and wither below
        // loads the real values first.
        super(TreeDefaults.PLACEHOLDER_ID, Space.EMPTY, Markers.EMPTY, Collections.emptyList(), null, null, null, null, null);
        this.source = source;
        this.offset = offset;
        this.subtreeSize = subtreeSize;
        this.typeTable = typeTable;
        this.markerTable = markerTable;
        this.stringDict = stringDict;
    }

    /**
     * The first check avoids locking on every call after loading. The second check, under the
     * lock, handles a thread that blocked while another thread finished loading. An exception
     * anywhere inside leaves loaded false with the inputs intact, so a later call decodes again.
     */
    private void ensureLoaded() {
        if (!loaded) {
            synchronized (this) {
                if (loaded) return;
                byte[] data = source.decompress();
                ByteReader reader = new ByteReader(data, offset);
                // A null dictionary is allowed. In that case setDictionary is not called.
                if (stringDict != null) {
                    reader.setDictionary(stringDict);
                }
                TreeDecoder decoder = new TreeDecoder(reader, typeTable, markerTable, true, false, null);
                // 9021 is this class's constant for readTree; the other lazy classes here each
                // pass a different one.
                Tree tree = decoder.readTree(9021, subtreeSize);
                // Only the ten fields named in reflectedFields are transferred. Any other state of
                // the decoded tree is dropped with it.
                FieldAccess.copyFields(tree, this, reflectedFields);
                // Dropping these references frees the block and tables. ensureLoaded then relies
                // on the loaded flag, because a second run would dereference a null source.
                source = null;
                typeTable = null;
                markerTable = null;
                stringDict = null;
                // Set after the copy and the clearing, so a reader that sees true finds a fully
                // populated node.
                this.loaded = true;
            }
        }
    }

    /**
     * Looked up once per class. The names must match fields declared on JS.FunctionType; the list
     * includes the boolean constructorType and the type, so primitive and type state are restored
     * too.
     */
    private static final Field[] reflectedFields = {
            FieldAccess.findField(JS.FunctionType.class, "padding"),
            FieldAccess.findField(JS.FunctionType.class, "id"),
            FieldAccess.findField(JS.FunctionType.class, "prefix"),
            FieldAccess.findField(JS.FunctionType.class, "markers"),
            FieldAccess.findField(JS.FunctionType.class, "modifiers"),
            FieldAccess.findField(JS.FunctionType.class, "constructorType"),
            FieldAccess.findField(JS.FunctionType.class, "typeParameters"),
            FieldAccess.findField(JS.FunctionType.class, "parameters"),
            FieldAccess.findField(JS.FunctionType.class, "returnType"),
            FieldAccess.findField(JS.FunctionType.class, "type")
    };

    /**
     * Equality and hashing must see decoded fields. Two unloaded instances would otherwise compare
     * on placeholders.
     */
    @Override public boolean equals(Object o) { ensureLoaded(); return super.equals(o); }
    @Override public int hashCode() { ensureLoaded(); return super.hashCode(); }
    @Override public List getModifiers() { ensureLoaded(); return super.getModifiers(); }
    @Override public J.TypeParameters getTypeParameters() { ensureLoaded(); return super.getTypeParameters(); }
    @Override public Expression getReturnType() { ensureLoaded(); return super.getReturnType(); }
    @Override public UUID getId() { ensureLoaded(); return super.getId(); }
    @Override public JavaType getType() { ensureLoaded(); return super.getType(); }
    @Override public List getParameters() { ensureLoaded(); return super.getParameters(); }
    @Override public JS.FunctionType withPrefix(Space prefix) { ensureLoaded(); return super.withPrefix(prefix); }
    @Override public CoordinateBuilder.Expression getCoordinates() { ensureLoaded(); return super.getCoordinates(); }
    @Override public JS.FunctionType withId(UUID id) { ensureLoaded(); return super.withId(id); }
    @Override public JS.FunctionType.Padding getPadding() { ensureLoaded(); return super.getPadding(); }
    @Override public JS.FunctionType withReturnType(Expression returnType) { ensureLoaded(); return super.withReturnType(returnType); }
    @Override public JS.FunctionType withParameters(List parameters) { ensureLoaded(); return super.withParameters(parameters); }
    @Override public JS.FunctionType withTypeParameters(J.TypeParameters typeParameters) { ensureLoaded(); return super.withTypeParameters(typeParameters); }
    @Override public Space getPrefix() { ensureLoaded(); return super.getPrefix(); }
    /**
     * Loads before delegating, like every wither here, so the superclass copies or returns state
     * that is already decoded.
     */
    @Override public JS.FunctionType withConstructorType(boolean constructorType) { ensureLoaded(); return super.withConstructorType(constructorType); }
    @Override public JS.FunctionType withModifiers(List modifiers) { ensureLoaded(); return super.withModifiers(modifiers); }
    @Override public Markers getMarkers() { ensureLoaded(); return super.getMarkers(); }
    /**
     * The primitive flag is copied during loading. Before that it holds the superclass default, so
     * loading first is required for a correct answer.
     */
    @Override public boolean isConstructorType() { ensureLoaded(); return super.isConstructorType(); }
    @Override public JS.FunctionType withMarkers(Markers markers) { ensureLoaded(); return super.withMarkers(markers); }
    @Override public JS.FunctionType withType(JavaType type) { ensureLoaded(); return super.withType(type); }

    /**
     * The shared tree operations — text, comments, printing, scope and side effects — also trigger
     * a load so they never run against placeholder state.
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
    @Override public Expression unwrap() { ensureLoaded(); return super.unwrap(); }
    @Override public List getSideEffects() { ensureLoaded(); return super.getSideEffects(); }
}
