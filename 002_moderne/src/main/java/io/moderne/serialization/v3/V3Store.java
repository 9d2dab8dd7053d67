package io.moderne.serialization.v3;

import com.github.luben.zstd.Zstd;

import io.moderne.serialization.JavaTypeVariants;
import io.moderne.serialization.LstFormatVersion;
import io.moderne.serialization.processing.Preprocessor;
import io.moderne.serialization.v3.hcl.TypeKindResolver;
import io.moderne.serialization.v3.hcl.MarkerWriter;
import io.moderne.serialization.v3.hcl.SourceFileWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.java.tree.JavaType;

/**
 * A writable V3 store that supports incremental updates.
 * <p>
 * Create a store from scratch with {@link #create(Path)} or open an existing one with
 * {@link #open(Path)}. The stored source files can be read out as many times as you wish,
 * and files can be added, replaced, or deleted with {@link #update}. Index changes are
 * buffered in memory and only written to disk on {@link #flush()} or {@link #close()}.
 * <p>
 * Because each source file is a separate object, unchanged files are not rewritten on
 * every update.
 */
public final class V3Store implements AutoCloseable {
    /**
     * Directory holding meta.bin and the objects/ folder with one .body file per object key.
     */
    private final Path storeDir;

    // Persistent write-side state that accumulates across updates.
    // The SchemaWriter and MarkerTable indexes are preserved to ensure the type table
    // and per-object type references remain consistent across updates.
    private final SchemaWriter typeTableWriter;
    private final MarkerTable markerTableWriter;
    private final StringDictionaryBuilder dictBuilder;
    private final SchemaRegistry schemas;
    /**
     * Keyed by source path. Iteration order is the file index order that flush writes, and the
     * ownership table follows the same order. Replacing an existing key keeps its position; new
     * paths go to the end.
     */
    private final LinkedHashMap<String, FileIndex.Entry> files;
    private final byte @Nullable [] zstdDict;
    /**
     * Replaced by the freshly built table at each flush; null when no file has an owner.
     */
    private @Nullable OwnershipTable ownership;

    private final boolean schemaBased;

    // Tracks object keys for files currently referenced by the store, so that bodies
    // that become unreferenced can be deleted during flush.
    private final Set<String> storedObjectKeys = new HashSet<>();
    // Ownership updates accumulated since the last flush, keyed by sourcePath;
    // folded into the ownership table on flush.
    private final Map<String, String> pendingOwnership = new HashMap<>();
    // True when update() has been called since the last flush.
    private boolean dirty;

    // Ownership indexed by sourcePath
    private final Map<String, String> ownershipByPath;

    // Per-update preprocessor state.
    private final JavaTypeVariants javaTypeVariants = new JavaTypeVariants();

    // True once the type table writer and variants have been seeded from the loaded sections.
    private boolean typesLoaded;
    // Decoded on-disk sections for the read side. Null after an update until the next
    // read parses meta.bin again.
    private @Nullable StoreSections sections;

    private final V3Reader reader = new V3Reader();

    private boolean closed;

    private V3Store(Path storeDir,
                    SchemaWriter typeTableWriter,
                    MarkerTable markerTableWriter,
                    StringDictionaryBuilder dictBuilder,
                    SchemaRegistry schemas,
                    LinkedHashMap<String, FileIndex.Entry> files,
                    byte @Nullable [] zstdDict,
                    @Nullable OwnershipTable ownership,
                    boolean schemaBased,
                    Map<String, String> ownershipByPath,
                    StoreSections initialSections) {
        this.storeDir = storeDir;
        this.typeTableWriter = typeTableWriter;
        this.markerTableWriter = markerTableWriter;
        this.dictBuilder = dictBuilder;
        this.schemas = schemas;
        this.files = files;
        this.zstdDict = zstdDict;
        this.ownership = ownership;
        this.schemaBased = schemaBased;
        this.ownershipByPath = ownershipByPath;
        this.sections = initialSections;
        // Seeded from the on-disk index so that a body replaced or deleted in the first update is
        // still found and removed at flush.
        for (FileIndex.Entry entry : initialSections.fileIndex.getEntries()) {
            storedObjectKeys.add(entry.getObjectKey());
        }
    }

    /**
     * Open an existing V3 store for read/write (incremental update) access.
     */
    public static V3Store open(Path storeDir) throws IOException {
        StoreSections sections = V3Reader.readSections(storeDir);
        SchemaRegistry registry = SchemaRegistry.fromSchemas(sections.schemaRegistry.schemas());

        SchemaWriter schemaWriter = new SchemaWriter();
        MarkerTable markerWriter = new MarkerTable();
        markerWriter.setSchemas(registry);
        StringDictionaryBuilder dictBuilder = new StringDictionaryBuilder(64);

        // Stash the existing state in the writers so subsequent writes produce
        // consistent type table IDs.
        if (sections.stringDictionary != null) {
            // The dictionary is loaded before the schema writer receives it and before the type
            // table is loaded, so the type table is read against the existing string entries.
            dictBuilder.load(sections.stringDictionary);
        }
        schemaWriter.setDictionaryBuilder(dictBuilder);
        schemaWriter.load(sections.typeTable);
        if (sections.markerTable != null) {
            markerWriter.load(sections.markerTable);
        }

        // Pre-populate file entries
        LinkedHashMap<String, FileIndex.Entry> files = new LinkedHashMap<>();
        for (FileIndex.Entry entry : sections.fileIndex.getEntries()) {
            // If a source path appears twice, the later entry wins but keeps the first one's
            // position.
            files.put(entry.getSourcePath(), entry);
        }

        // Pre-populate ownership table entries
        Map<String, String> ownershipByPath = new HashMap<>();
        if (sections.ownership != null) {
            List<FileIndex.Entry> allEntries = sections.fileIndex.getEntries();
            // Ownership is stored by file index position, so this loop must walk the same entry
            // list, in the same order, as the file index.
            for (int i = 0; i < allEntries.size(); i++) {
                String owner = sections.ownership.ownerOf(i);
                if (owner != null) {
                    ownershipByPath.put(allEntries.get(i).getSourcePath(), owner);
                }
            }
        }
        return new V3Store(storeDir, schemaWriter, markerWriter, dictBuilder,
                registry, files, sections.zstdDict, sections.ownership, sections.schemaBased,
                ownershipByPath, sections);
    }

    /**
     * Create a new, empty V3 store at {@code storeDir} and return a handle to it, ready for
     * {@link #update(Map, List, Set)}. An empty store is written to disk with
     * {@link StoreCodec#writeStore(Stream, Path)} and then {@linkplain #open opened}.
     *
     * @param storeDir directory that will hold the store; must not already contain a store
     * @return a fresh, empty, writable store
     * @throws FileAlreadyExistsException if {@code storeDir} already contains a store
     */
    public static V3Store create(Path storeDir) throws IOException {
        // Only meta.bin is checked; a directory that exists without it is reused.
        if (Files.exists(storeDir.resolve("meta.bin"))) {
            throw new FileAlreadyExistsException(
                    storeDir.resolve("meta.bin").toString());
        }
        Files.createDirectories(storeDir);
        // The empty store is written first and then reopened, so a new handle is built exactly the
        // way open builds one.
        new StoreCodec().writeStore(Stream.empty(), storeDir);
        return open(storeDir);
    }

    /**
     * Return the store's decoded sections, reading them from disk when not cached.
     * Buffered writes are flushed first. Every read entry point goes through here.
     */
    private StoreSections loadSections() {
        if (closed) {
            throw new IllegalStateException("V3Store is closed");
        }
        // Sections are null after an update. Flushing first means the reread meta.bin includes the
        // buffered changes rather than the previous state.
        if (sections == null) {
            try {
                if (dirty) {
                    flush();
                }
                sections = V3Reader.readSections(storeDir);
            } catch (IOException e) {
                // Wrapped because the read methods do not declare IOException.
                throw new UncheckedIOException(e);
            }
        }
        return sections;
    }

    public List<SourceFile> readAll() {
        return reader.readAll(storeDir, loadSections());
    }

    /**
     * Stream every {@link SourceFile} in the store.
     */
    public Stream<SourceFile> streamAll() {
        return reader.streamAll(storeDir, loadSections());
    }

    /**
     * Return an {@link Iterable} over every {@link SourceFile} in the store.
     *
     * @return an iterable of every source file in storage order
     */
    public Iterable<SourceFile> iterate() {
        return reader.iterate(storeDir, loadSections());
    }

    /**
     * Read a single source file by source path.
     */
    public @Nullable SourceFile readOne(String sourcePath) {
        return reader.readOne(storeDir, sourcePath, loadSections());
    }

    /**
     * Return the source paths of every file currently in the store
     */
    public Set<String> sourcePaths() {
        if (closed) {
            throw new IllegalStateException("V3Store is closed");
        }
        // A copy, so callers cannot change the index. It reflects updates made since the last
        // flush, in index order.
        return new LinkedHashSet<>(files.keySet());
    }

    /**
     * Apply incremental updates to the store. Replaced and added files are stored as
     * object bodies in {@code objects/}, keyed by a hash of their content; a body that
     * already exists is not written again. Deleted files are removed from the
     * file index. The index changes are held in memory until {@link #flush()}
     * (or {@link #close()}) writes the new state to disk.
     *
     * @param replacements Source files to replace, keyed by their source path.
     * @param additions    Source files to add. The source path is read from each
     *                     file's content.
     * @param deletions    Source paths to remove from the store.
     */
    public void update(Map<String, SourceFile> replacements,
                       List<SourceFile> additions,
                       Set<String> deletions) throws IOException {
        update(replacements, additions, deletions, null, null);
    }

    /**
     * Apply incremental updates to the store. Replaced and added files are stored as
     * object bodies in {@code objects/}, keyed by a hash of their content unless an
     * {@code objectKeyProvider} supplies the keys; a body that already exists is not
     * written again. Deleted files are removed from the file index. The index changes
     * are held in memory until {@link #flush()} (or {@link #close()}) writes the new
     * state to disk.
     * <p>
     * If {@code newOwnership} is non-null, the provided per-file ownership entries
     * (keyed by source path) are merged into the store's ownership table on flush.
     * Pass {@code null} or an empty map to preserve all existing ownership.
     *
     * @param replacements      Source files to replace, keyed by their source path.
     * @param additions         Source files to add. The source path is read from each
     *                          file's content.
     * @param deletions         Source paths to remove from the store.
     * @param objectKeyProvider Supplies the object key of each written file, or {@code null}.
     * @param newOwnership      Per-file ownership keyed by source path, or {@code null}.
     */
    public void update(Map<String, SourceFile> replacements,
                       List<SourceFile> additions,
                       Set<String> deletions,
                       @Nullable ObjectKeyProvider objectKeyProvider,
                       @Nullable Map<String, String> newOwnership) throws IOException {
        if (closed) {
            throw new IllegalStateException("V3Store is closed");
        }
        // A call with nothing to do leaves the store clean and does not set dirty.
        if (replacements.isEmpty() && additions.isEmpty() && deletions.isEmpty()
                && (newOwnership == null || newOwnership.isEmpty())) {
            return;
        }

        // Seed the type table writer and the preprocessor's variants map from the loaded
        // type table, once.
        if (!typesLoaded && sections != null) {
            TypeTable typeTable = sections.typeTable;
            for (int i = 0, n = typeTable.size(); i < n; i++) {
                JavaType jt = typeTable.get(i);
                // Null slots are skipped, but register(jt, i) keeps every type at its original
                // index.
                if (jt == null) continue;
                typeTableWriter.register(jt, i);
                javaTypeVariants.variantsOf(jt).add(jt);
            }
            typesLoaded = true;
        }

        Path objectsDir = storeDir.resolve("objects");

        // Remove deleted files from the index (object bodies become unreferenced and are
        // deleted during flush).
        for (String deletion : deletions) {
            // Deletions are applied before writes, so a path that is both deleted and replaced or
            // added stays in the store with the new content.
            files.remove(deletion);
        }

        // Encode the replacement and added files, each into its own compressed body.
        ByteSink contentRegion = new ByteSink();
        SourceFileWriter writer = new SourceFileWriter(contentRegion, typeTableWriter, markerTableWriter);
        writer.setDictionaryBuilder(dictBuilder);
        writer.setSchemas(schemas);
        // Replacements go in first and additions after, so if both name the same path, the
        // addition is the one stored.
        List<Map.Entry<String, SourceFile>> writes = new ArrayList<>();
        for (Map.Entry<String, SourceFile> replacement : replacements.entrySet()) {
            writes.add(replacement);
        }
        for (SourceFile addition : additions) {
            // Additions are keyed by the string form of their own source path.
            writes.add(new AbstractMap.SimpleEntry<>(addition.getSourcePath().toString(), addition));
        }
        UnaryOperator<SourceFile> preprocessor = new Preprocessor(
                javaTypeVariants, LstFormatVersion.V3).createPreprocessor();
        for (Map.Entry<String, SourceFile> write : writes) {
            String key = write.getKey();
            SourceFile value = write.getValue();
            // The preprocessor shares javaTypeVariants, which persists across updates.
            value = preprocessor.apply(value);
            contentRegion.reset();
            // Per-object references into the shared tables are accumulated between resetUsage() calls
            // and drained at the record boundary below.
            typeTableWriter.resetUsage();
            writer.reset();
            writer.write(value);

            int rootTag = TypeKindResolver.tagOf(value.getClass());
            int[] typesInUse = typeTableWriter.typesInUse();
            int[] usedMethods = typeTableWriter.usedMethods();
            int[] declaredMethods = StoreCodec.DEFAULT_DECLARED_METHODS;
            int[] variables = typeTableWriter.variables();

            int bodyUncompressedSize = contentRegion.size();
            // Without a provider, the object key is a hash of the encoded body.
            String objectKey = objectKeyProvider != null
                    ? objectKeyProvider.nextObjectKey()
                    : StoreCodec.hash(
                            contentRegion.buffer(), 0, contentRegion.size());

            int compressedSize;
            Path objPath = objectsDir.resolve(objectKey + ".body");
            // A body already on disk under this key is not rewritten; its on-disk size is recorded
            // instead.
            if (Files.exists(objPath)) {
                compressedSize = (int) Files.size(objPath);
            } else {
                byte[] compressed = Zstd.compress(contentRegion.toByteArray(), 3);
                compressedSize = compressed.length;
                // objects/ is created on demand, because an empty store may not have it yet.
                Files.createDirectories(objPath.getParent());
                Files.write(objPath, compressed);
            }

            FileIndex.Entry entry = new FileIndex.Entry(
                    key, objectKey, compressedSize, bodyUncompressedSize, rootTag,
                    typesInUse, usedMethods, declaredMethods, variables);
            files.put(key, entry);
            // The old key of a replaced file stays tracked, so flush can delete that body if no
            // entry still references it.
            storedObjectKeys.add(objectKey);
        }

        // Ownership updates are folded into the ownership table on flush.
        if (newOwnership != null && !newOwnership.isEmpty()) {
            // For the same path, a later update overrides an earlier one. At flush, entries for
            // paths no longer in the index are dropped.
            pendingOwnership.putAll(newOwnership);
        }

        // The matching FileIndex bytes are rebuilt at flush(); drop the stale decoded view.
        sections = null;
        // Set even for an ownership-only update, so that flush rewrites meta.bin.
        dirty = true;
    }

    /**
     * Write all buffered changes to disk. This rewrites the type table, marker table,
     * file index, schemas, dictionary, and ownership metadata in {@code meta.bin} via an
     * atomic rename, so a process killed mid-flush leaves the previous {@code meta.bin} intact.
     * <p>
     * Replaced and added file bodies are written to {@code objects/} during
     * {@link #update(Map, List, Set)} and are not touched here. Bodies that are no
     * longer referenced by the file index are removed from disk.
     * <p>
     * Calling flush when there are no buffered changes is a no-op. The store remains
     * open; further updates and flushes are allowed. A flush must be called (or
     * {@link #close()} invoked) for the changes to be visible to other readers.
     */
    public void flush() throws IOException {
        if (closed) {
            throw new IllegalStateException("V3Store is closed");
        }
        // Nothing buffered, so meta.bin is left untouched.
        if (!dirty) return;

        Path objectsDir = storeDir.resolve("objects");

        ByteSink markerTmp = new ByteSink();
        // Keep this ahead of typeTableWriter.writeTo. The MarkerWriter works through the type
        // table writer, and the type table is serialized after it.
        markerTableWriter.writeTo(markerTmp, new MarkerWriter(typeTableWriter, markerTableWriter));
        int markerUncompressed = markerTmp.size();

        ByteSink typeTmp = new ByteSink();
        typeTableWriter.writeTo(typeTmp);
        int typeUncompressed = typeTmp.size();

        ByteSink fiTmp = new ByteSink();
        // Layout: a varint count, then the fields of each entry in this order. Any change here
        // must be matched by the reader of the file index.
        fiTmp.writeVarInt(files.size());
        for (FileIndex.Entry entry : files.values()) {
            fiTmp.writeString(entry.getSourcePath());
            fiTmp.writeString(entry.getObjectKey());
            fiTmp.writeInt(entry.getBodyCompressedSize());
            fiTmp.writeInt(entry.getBodyUncompressedSize());
            fiTmp.writeInt(entry.getRootTag());
            StoreCodec.writeIntArray(fiTmp, entry.getTypesInUse());
            StoreCodec.writeIntArray(fiTmp, entry.getUsedMethods());
            StoreCodec.writeIntArray(fiTmp, entry.getDeclaredMethods());
            StoreCodec.writeIntArray(fiTmp, entry.getVariables());
        }
        int fileIndexUncompressed = fiTmp.size();

        ByteSink typeMarkerOut = new ByteSink();
        // The type and marker tables are compressed back to back into one sink. The type table
        // fills the first typeTableCompressedSize bytes, and the meta write below depends on that
        // split.
        int typeTableCompressedSize = StoreCodec.compress(
                typeTmp.buffer(), 0, typeUncompressed, typeMarkerOut);
        int markerTableCompressedSize = StoreCodec.compress(
                markerTmp.buffer(), 0, markerUncompressed, typeMarkerOut);
        ByteSink fileIndexOut = new ByteSink();
        int fileIndexCompressedSize = StoreCodec.compress(
                fiTmp.buffer(), 0, fileIndexUncompressed, fileIndexOut);

        ByteSink schemaTmp = new ByteSink();
        SchemaEntry.writeAll(schemas.schemas(), schemaTmp);
        int schemaUncompressed = schemaTmp.size();
        int schemaCompressedSize = 0;
        ByteSink schemaOut = new ByteSink();
        if (schemaBased) {
            schemaCompressedSize = StoreCodec.compress(
                    schemaTmp.buffer(), 0, schemaUncompressed, schemaOut);
        }

        ByteSink dictTmp = new ByteSink();
        dictBuilder.writeTo(dictTmp);
        int dictUncompressed = dictTmp.size();
        int dictCompressedSize = 0;
        ByteSink dictOut = new ByteSink();
        // The dictionary section and its flag are omitted when the dictionary is empty.
        boolean hasStringDict = dictBuilder.size() > 0;
        if (hasStringDict) {
            dictCompressedSize = StoreCodec.compress(
                    dictTmp.buffer(), 0, dictUncompressed, dictOut);
        }

        // Rebuild the ownership table in file index order. Pending updates take
        // precedence over the existing ownership; files with neither are unowned.
        OwnershipTable ownershipTable;
        // Owners are deduplicated in first-seen order, and -1 marks an unowned file. For example,
        // files a, b, c owned by x, nobody, x give ownerList [x] and fileMapping [0, -1, 0].
        if (ownershipByPath.isEmpty() && pendingOwnership.isEmpty()) {
            ownershipTable = null;
        } else {
            Map<String, Integer> uniqueOwners = new LinkedHashMap<>();
            List<String> ownerList = new ArrayList<>();
            int[] fileMapping = new int[files.size()];
            int index = 0;
            for (String sourcePath : files.keySet()) {
                String owner = pendingOwnership.get(sourcePath);
                if (owner == null) {
                    owner = ownershipByPath.get(sourcePath);
                }
                if (owner == null) {
                    fileMapping[index] = -1;
                } else {
                    Integer idx = uniqueOwners.get(owner);
                    if (idx == null) {
                        idx = ownerList.size();
                        uniqueOwners.put(owner, idx);
                        ownerList.add(owner);
                    }
                    fileMapping[index] = idx;
                }
                index++;
            }
            ownershipTable = new OwnershipTable(ownerList, fileMapping);
        }

        ByteSink ownershipTmp = new ByteSink();
        ByteSink ownershipOut = new ByteSink();
        int ownershipCompressedSize = 0;
        int ownershipUncompressed = 0;
        boolean hasOwnership = ownershipTable != null;
        if (hasOwnership) {
            ownershipTable.writeTo(ownershipTmp);
            ownershipUncompressed = ownershipTmp.size();
            ownershipCompressedSize = StoreCodec.compress(
                    ownershipTmp.buffer(), 0, ownershipUncompressed, ownershipOut);
        }

        ByteSink headerOut = new ByteSink(41);
        headerOut.writeBytes(StoreCodec.MAGIC);
        // The schema, string dictionary and ownership sections each set their own flag bit.
        byte flags = 3;
        if (schemaBased) {
            flags |= 4;
        }
        if (hasStringDict) {
            flags |= 8;
        }
        if (hasOwnership) {
            flags |= 0x10;
        }
        headerOut.writeByte(flags);
        // The field order must match the order MetaHeader is populated in: file count, then
        // compressed/uncompressed pairs for the type table, marker table and file index.
        headerOut.writeInt(files.size());
        headerOut.writeInt(typeTableCompressedSize);
        headerOut.writeInt(typeUncompressed);
        headerOut.writeInt(markerTableCompressedSize);
        headerOut.writeInt(markerUncompressed);
        headerOut.writeInt(fileIndexCompressedSize);
        headerOut.writeInt(fileIndexUncompressed);
        headerOut.writeInt(0);
        headerOut.writeInt(0);

        // Write the rebuilt meta to a temporary file then atomically rename it onto
        // meta.bin. A crash between the write and the rename leaves the previous meta.bin
        // (and every object body it references) intact, so the store is never corrupted.
        Path meta = storeDir.resolve("meta.bin");
        Path tmpMeta = storeDir.resolve("meta.bin.tmp");
        // A failure while writing leaves meta.bin as it was. Files.newOutputStream truncates any
        // leftover meta.bin.tmp on the next flush.
        try (BufferedOutputStream mo = new BufferedOutputStream(Files.newOutputStream(tmpMeta))) {
            mo.write(headerOut.buffer(), 0, headerOut.size());
            byte[] typeMarkerBuf = typeMarkerOut.buffer();
            // Sections follow the header in a fixed order. Schema, dictionary and ownership are
            // written only when their flag bit is set.
            mo.write(typeMarkerBuf, 0, typeTableCompressedSize);
            mo.write(typeMarkerBuf, typeTableCompressedSize,
                    markerTableCompressedSize);
            mo.write(fileIndexOut.buffer(), 0, fileIndexCompressedSize);
            if (schemaBased) {
                StoreCodec.writeSection(mo, schemaOut, schemaCompressedSize, schemaUncompressed);
            }
            if (hasStringDict) {
                StoreCodec.writeSection(mo, dictOut, dictCompressedSize, dictUncompressed);
            }
            if (hasOwnership) {
                StoreCodec.writeSection(mo, ownershipOut, ownershipCompressedSize, ownershipUncompressed);
            }
        }
        // REPLACE_EXISTING overwrites the old meta.bin. ATOMIC_MOVE throws on a filesystem that
        // cannot rename atomically, and meta.bin is then left unchanged.
        Files.move(tmpMeta, meta, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);

        // Reload the type table writer from the bytes just written.
        typeTableWriter.reload(typeTmp.buffer(), typeTableWriter.typeCount(), typeTableWriter.methodCount());

        // Delete any body that is no longer referenced by the file index.
        Set<String> referencedKeys = new HashSet<>();
        for (FileIndex.Entry entry : files.values()) {
            referencedKeys.add(entry.getObjectKey());
        }
        for (String key : storedObjectKeys) {
            if (!referencedKeys.contains(key)) {
                // A key still used by any entry is never deleted, so identical content shared by
                // several files keeps its body.
                Files.deleteIfExists(objectsDir.resolve(key + ".body"));
            }
        }
        storedObjectKeys.clear();
        // From here on, only keys the current index references are tracked.
        storedObjectKeys.addAll(referencedKeys);

        // Update the in-memory ownership state so subsequent updates and writes see the latest values.
        ownership = ownershipTable;
        for (Map.Entry<String, String> entry : pendingOwnership.entrySet()) {
            // Pending owners for paths that have since been deleted are ignored.
            if (files.containsKey(entry.getKey())) {
                ownershipByPath.put(entry.getKey(), entry.getValue());
            }
        }
        // Drops the owners of deleted paths.
        ownershipByPath.keySet().retainAll(files.keySet());
        pendingOwnership.clear();

        // Invalidate any cached decoded view so the next reader re-reads meta.bin.
        sections = null;
        // Cleared last, so a flush that throws part-way leaves dirty set and a retry rewrites
        // everything.
        dirty = false;
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        // closed is set in finally, so a failed flush still closes the store; a second close does
        // nothing.
        try {
            if (dirty) {
                flush();
            }
        } finally {
            closed = true;
        }
    }
}
