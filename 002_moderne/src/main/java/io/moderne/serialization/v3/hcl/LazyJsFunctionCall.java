/*
 * Represents a JS.FunctionCall node whose encoded form lies inside a compressed block, and decodes
 * it only when the node is first used. The constructor fills the superclass with placeholder
 * values and stores the block, offset, size and lookup tables. Every overridden method calls
 * ensureLoaded before it delegates to the superclass. ensureLoaded decompresses the block, decodes
 * the subtree at the stored offset, copies the decoded node's fields onto this object by
 * reflection, and then drops the decoding inputs. A lock and a volatile flag make sure each
 * instance decodes at most once, even when threads race on the first call.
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
import org.dorlerio.java.tree.CoordinateBuilder;
import org.dorlerio.java.tree.Expression;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.java.tree.Space;
import org.dorlerio.javascript.tree.JS;
import org.dorlerio.marker.Markers;

/**
 * Lazy loader for JS.FunctionCall.
 *
 */
final class LazyJsFunctionCall extends JS.FunctionCall {

    /**
     * Compressed block that holds this node's encoding. It is set to null after a successful load
     * so the block can be released.
     */
    private BlockDecomp source;
    /**
     * Position in the decompressed bytes where this node's encoding starts. The reader begins
     * reading here.
     */
    private int offset;
    /**
     * Passed unchanged to readTree as its second argument.
     */
    private int subtreeSize;
    /**
     * Tables the decoder uses. markerTable and stringDict may be null. All three are cleared once
     * loading succeeds.
     */
    private TypeTable typeTable;
    private @Nullable MarkerTable markerTable;
    private @Nullable StringDictionary stringDict;

    /**
     * Becomes true only at the end of a successful load. Because it is volatile, a thread that
     * reads true also sees the fields copied before the write.
     */
    private volatile boolean loaded;

    LazyJsFunctionCall(BlockDecomp source, int offset, int subtreeSize,
                       TypeTable typeTable, @Nullable MarkerTable markerTable,
                       @Nullable StringDictionary stringDict) {
        // Placeholder state: a shared placeholder id, an empty prefix and markers, and nulls for
        // the remaining arguments. Callers never see these values because each override loads
        // first.
        super(TreeDefaults.PLACEHOLDER_ID, Space.EMPTY, Markers.EMPTY, null, null, null, null);
        this.source = source;
        this.offset = offset;
        this.subtreeSize = subtreeSize;
        this.typeTable = typeTable;
        this.markerTable = markerTable;
        this.stringDict = stringDict;
    }

    /**
     * Uses double-checked locking. The unsynchronized read skips the lock once the node is loaded.
     * The re-check inside the lock stops a thread that waited from decoding a second time. If
     * decompressing, decoding or copying throws, loaded stays false and the inputs are kept, so
     * the next call tries again.
     */
    private void ensureLoaded() {
        if (!loaded) {
            synchronized (this) {
                if (loaded) return;
                byte[] data = source.decompress();
                ByteReader reader = new ByteReader(data, offset);
                // The dictionary is installed only when one was supplied. Otherwise the reader is
                // left as constructed.
                if (stringDict != null) {
                    reader.setDictionary(stringDict);
                }
                TreeDecoder decoder = new TreeDecoder(reader, typeTable, markerTable, true, false, null);
                // Each lazy class here passes its own constant. This one passes 9020 with the
                // stored subtree size. The returned tree is a separate object; only its field
                // values are kept.
                Tree tree = decoder.readTree(9020, subtreeSize);
                // Copies exactly the fields listed in reflectedFields from the decoded tree onto
                // this object. A field of JS.FunctionCall left out of that array would keep its
                // placeholder value.
                FieldAccess.copyFields(tree, this, reflectedFields);
                // Clearing the inputs lets the block and tables be collected. It also means this
                // body must not run again, because source would be null; the loaded check prevents
                // that.
                source = null;
                typeTable = null;
                markerTable = null;
                stringDict = null;
                // Written last so that one volatile write publishes the copied fields and the
                // cleared inputs together.
                this.loaded = true;
            }
        }
    }

    /**
     * Resolved once, when the class initializes. The lookups target JS.FunctionCall, so the copy
     * reaches state declared in the superclass rather than in this subclass.
     */
    private static final Field[] reflectedFields = {
            FieldAccess.findField(JS.FunctionCall.class, "padding"),
            FieldAccess.findField(JS.FunctionCall.class, "id"),
            FieldAccess.findField(JS.FunctionCall.class, "prefix"),
            FieldAccess.findField(JS.FunctionCall.class, "markers"),
            FieldAccess.findField(JS.FunctionCall.class, "function"),
            FieldAccess.findField(JS.FunctionCall.class, "typeParameters"),
            FieldAccess.findField(JS.FunctionCall.class, "arguments"),
            FieldAccess.findField(JS.FunctionCall.class, "functionType")
    };

    /**
     * equals, toString and hashCode load first so that comparisons, hashing and text use decoded
     * values, not placeholders.
     */
    @Override public boolean equals(Object o) { ensureLoaded(); return super.equals(o); }
    @Override public String toString() { ensureLoaded(); return super.toString(); }
    @Override public int hashCode() { ensureLoaded(); return super.hashCode(); }
    @Override public List getTypeParameters() { ensureLoaded(); return super.getTypeParameters(); }
    @Override public UUID getId() { ensureLoaded(); return super.getId(); }
    @Override public JavaType getType() { ensureLoaded(); return super.getType(); }
    @Override public JavaType.Method getMethodType() { ensureLoaded(); return super.getMethodType(); }
    @Override public Expression getFunction() { ensureLoaded(); return super.getFunction(); }
    /**
     * Each wither loads before it delegates, so the superclass works from decoded fields for
     * everything not being replaced.
     */
    @Override public JS.FunctionCall withPrefix(Space prefix) { ensureLoaded(); return super.withPrefix(prefix); }
    @Override public CoordinateBuilder.Expression getCoordinates() { ensureLoaded(); return super.getCoordinates(); }
    @Override public JavaType.Method getFunctionType() { ensureLoaded(); return super.getFunctionType(); }
    @Override public JS.FunctionCall withId(UUID id) { ensureLoaded(); return super.withId(id); }
    @Override public JS.FunctionCall withArguments(List arguments) { ensureLoaded(); return super.withArguments(arguments); }
    @Override public JS.FunctionCall.Padding getPadding() { ensureLoaded(); return super.getPadding(); }
    @Override public JS.FunctionCall withFunction(Expression function) { ensureLoaded(); return super.withFunction(function); }
    @Override public JS.FunctionCall withTypeParameters(List typeParameters) { ensureLoaded(); return super.withTypeParameters(typeParameters); }
    @Override public Space getPrefix() { ensureLoaded(); return super.getPrefix(); }
    @Override public List getArguments() { ensureLoaded(); return super.getArguments(); }
    @Override public Markers getMarkers() { ensureLoaded(); return super.getMarkers(); }
    @Override public JS.FunctionCall withMethodType(JavaType.Method methodType) { ensureLoaded(); return super.withMethodType(methodType); }
    @Override public JS.FunctionCall withFunctionType(JavaType.Method functionType) { ensureLoaded(); return super.withFunctionType(functionType); }
    @Override public JS.FunctionCall withMarkers(Markers markers) { ensureLoaded(); return super.withMarkers(markers); }
    @Override public List getSideEffects() { ensureLoaded(); return super.getSideEffects(); }
    @Override public JS.FunctionCall withType(JavaType type) { ensureLoaded(); return super.withType(type); }

    /**
     * Printing, comments, scope checks and unwrap also load first, so they act on the decoded node
     * rather than the placeholder.
     */
    @Override public List getComments() { ensureLoaded(); return super.getComments(); }
    @Override public String print() { ensureLoaded(); return super.print(); }
    @Override public String printTrimmed() { ensureLoaded(); return super.printTrimmed(); }
    @Override public String print(Cursor cursor) { ensureLoaded(); return super.print(cursor); }
    @Override public String print(TreeVisitor visitor) { ensureLoaded(); return super.print(visitor); }
    @Override public String printTrimmed(TreeVisitor visitor) { ensureLoaded(); return super.printTrimmed(visitor); }
    @Override public String printTrimmed(Cursor cursor) { ensureLoaded(); return super.printTrimmed(cursor); }
    @Override public boolean isScope(Tree scope) { ensureLoaded(); return super.isScope(scope); }
    @Override public Expression unwrap() { ensureLoaded(); return super.unwrap(); }
}
