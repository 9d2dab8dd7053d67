package io.moderne.trigrep.read;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.moderne.trigrep.BranchMask;
import io.moderne.trigrep.Symbol;
import io.moderne.trigrep.internal.SimpleSection;
import io.moderne.trigrep.internal.Varint;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/**
 * High-level access to a trigram index file.
 * <p>
 * Parses the header and table of contents at load time, then
 * provides access to individual sections:
 * <ul>
 *   <li>File names and contents — read on demand per file ID</li>
 *   <li>Ngram dictionary — read fully (for binary search)</li>
 *   <li>Posting lists — read on demand per ngram</li>
 *   <li>Rune offsets — read fully</li>
 * </ul>
 */
@RequiredArgsConstructor
public final class IndexData implements AutoCloseable {

    /**
     * Unknown JSON properties are ignored so metadata carrying extra fields still loads.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private final SectionReader reader;
    private final Toc toc;
    private final IndexMetadata metadata;
    private final List<RepositoryMetadata> repoMetaData;
    private final int[] repos;

    private Set<Integer> tombstonedRepoIndices = Collections.emptySet();
    private final int[] fileEndRunes;
    private final int[] fileContentOffsets;
    private final int[] fileNameOffsets;
    private final long[] ngrams;
    private final int[] postingOffsets;
    private final int[] runeOffsets;

    /**
     * Load an index file by parsing the header, TOC, and small metadata sections.
     * File contents, file names, and posting lists are read lazily on demand.
     */
    static IndexData load(SectionReader reader) throws IOException {
        Toc toc = Toc.read(reader);

        // Read small sections needed immediately
        byte[] metaBytes = reader.readBytesAt(toc.metaData().getOffset(), toc.metaData().getSize());
        IndexMetadata metadata = MAPPER.readValue(metaBytes, IndexMetadata.class);

        byte[] repoBytes = reader.readBytesAt(toc.repoMetaData().getOffset(), toc.repoMetaData().getSize());
        List<RepositoryMetadata> repoMetaData;
        // From format 17 on, repository metadata is a JSON array. Older shards hold a single
        // object, wrapped here so repoMetaData always has at least one entry when the JSON parses.
        if (metadata.IndexFormatVersion >= 17) {
            // Compound shard: RepoMetaData is a JSON array
            com.fasterxml.jackson.databind.JavaType type = MAPPER.getTypeFactory()
                    .constructCollectionType(List.class, RepositoryMetadata.class);
            repoMetaData = MAPPER.readValue(repoBytes, type);
        } else {
            // Single-repo shard: RepoMetaData is a single JSON object
            RepositoryMetadata single = MAPPER.readValue(repoBytes, RepositoryMetadata.class);
            repoMetaData = new ArrayList<>();
            repoMetaData.add(single);
        }

        // Per-doc repo assignments (null if the section is absent or empty)
        int[] repos = loadRepos(reader, toc.repos());

        // Read offset tables and the ngram dictionary
        int[] fileEndRunes = loadSizedDeltas(reader, toc.fileEndRunes());
        int[] fileContentOffsets = toc.fileContents().loadOffsets(reader);
        int[] fileNameOffsets = toc.fileNames().loadOffsets(reader);
        long[] ngrams = loadNgrams(reader, toc.ngramText());
        int[] postingOffsets = toc.postings().loadOffsets(reader);
        int[] runeOffsets = loadSizedDeltas(reader, toc.runeOffsets());

        return new IndexData(reader, toc, metadata, repoMetaData, repos, fileEndRunes,
                fileContentOffsets, fileNameOffsets, ngrams, postingOffsets, runeOffsets);
    }

    // --- Repos (per-doc repo assignments) ---

    private static int[] loadRepos(SectionReader reader, SimpleSection section) {
        if (section == null || section.getSize() == 0) {
            return null;
        }
        byte[] data = reader.readBytesAt(section.getOffset(), section.getSize());
        long[] countResult = Varint.getUvarint(data, 0);
        int count = (int) countResult[0];
        int offset = (int) countResult[1];
        int[] repos = new int[count];
        int last = 0;
        for (int i = 0; i < count; i++) {
            long[] deltaResult = Varint.getUvarint(data, offset);
            int delta = (int) deltaResult[0];
            offset += (int) deltaResult[1];
            last += delta;
            repos[i] = last;
        }
        return repos;
    }

    // --- Section decoding ---

    private static int[] loadSizedDeltas(SectionReader reader, SimpleSection section) {
        if (section.getSize() == 0) {
            return new int[0];
        }
        byte[] data = reader.readBytesAt(section.getOffset(), section.getSize());
        return decodeSizedDeltas(data);
    }

    /**
     * Layout is uvarint(count), then count uvarint deltas. The result holds running sums, so it is
     * non-decreasing. Example: count 3 with deltas 10, 15, 15 decodes to {10, 25, 40}. Index 1 of
     * each getUvarint result is the number of bytes consumed.
     */
    private static int[] decodeSizedDeltas(byte[] data) {
        long[] result = Varint.getUvarint(data, 0);
        int count = (int) result[0];
        int offset = (int) result[1];
        int[] values = new int[count];
        int last = 0;
        for (int i = 0; i < count; i++) {
            result = Varint.getUvarint(data, offset);
            last += (int) result[0];
            values[i] = last;
            offset += (int) result[1];
        }
        return values;
    }

    private static long[] loadNgrams(SectionReader reader, SimpleSection section) {
        // Each ngram is one 8-byte value, and trailing bytes short of 8 are ignored. findNgram
        // relies on this array being sorted ascending as signed longs.
        int count = section.getSize() / 8;
        long[] ngrams = new long[count];
        reader.seek(section.getOffset());
        for (int i = 0; i < count; i++) {
            ngrams[i] = reader.readU64();
        }
        return ngrams;
    }

    // --- File access (by ID) ---

    public int numFiles() {
        return fileContentOffsets.length;
    }

    public String getFileName(int fileId) {
        int start = fileNameOffsets[fileId];
        int end = (fileId + 1 < fileNameOffsets.length)
                ? fileNameOffsets[fileId + 1]
                : toc.fileNames().getData().getOffset() + toc.fileNames().getData().getSize();
        byte[] nameBytes = reader.readBytesAt(start, end - start);
        return new String(nameBytes, StandardCharsets.UTF_8);
    }

    public byte[] readFileContent(int fileId) {
        int start = fileContentOffsets[fileId];
        int end = (fileId + 1 < fileContentOffsets.length)
                ? fileContentOffsets[fileId + 1]
                : toc.fileContents().getData().getOffset() + toc.fileContents().getData().getSize();
        return reader.readBytesAt(start, end - start);
    }

    public int getFileEndRune(int fileId) {
        return fileEndRunes[fileId];
    }

    /**
     * Maps a rune offset to the file containing it by binary search over cumulative end runes. An
     * exact hit means the rune is the first one of the next file, so idx + 1; otherwise the
     * insertion point is the file. With fileEndRunes {10, 25, 40}: rune 5 gives file 0, rune 10
     * gives file 1, rune 12 gives file 1, and any rune of 40 or more gives 3, which equals
     * numFiles and is not a valid ID.
     */
    public int findFileForRune(int runeOffset) {
        int idx = Arrays.binarySearch(fileEndRunes, runeOffset);
        if (idx >= 0) {
            return idx + 1;
        }
        return -(idx + 1);
    }

    /**
     * File 0 starts at rune 0, and each later file starts where the previous one ended.
     */
    public int getFileStartRune(int fileId) {
        return fileId == 0 ? 0 : fileEndRunes[fileId - 1];
    }

    // --- Ngram access ---

    public int findNgram(long ngram) {
        // A miss returns a negative insertion point. getPostingList and getPostingListSlice treat
        // any negative index as an empty list.
        return Arrays.binarySearch(ngrams, ngram);
    }

    public byte[] getPostingList(int ngramIndex) {
        if (ngramIndex < 0 || ngramIndex >= ngrams.length) {
            return new byte[0];
        }
        int start = postingOffsets[ngramIndex];
        // Offsets are absolute file positions. The last list has no following offset and runs to
        // the end of the postings data section; file names and contents use the same rule.
        int end = (ngramIndex + 1 < postingOffsets.length)
                ? postingOffsets[ngramIndex + 1]
                : toc.postings().getData().getOffset() + toc.postings().getData().getSize();
        return reader.readBytesAt(start, end - start);
    }

    /**
     * Get a posting list for an ngram without copying the data.
     * The returned ByteBuffer shares memory with the underlying index file.
     * Use this when iterating the buffer directly (e.g., for search fast paths).
     */
    public ByteBuffer getPostingListSlice(int ngramIndex) {
        // The empty buffer is freshly allocated, not a slice of the index.
        if (ngramIndex < 0 || ngramIndex >= ngrams.length) {
            return ByteBuffer.allocate(0);
        }
        int start = postingOffsets[ngramIndex];
        int end = (ngramIndex + 1 < postingOffsets.length)
                ? postingOffsets[ngramIndex + 1]
                : toc.postings().getData().getOffset() + toc.postings().getData().getSize();
        return reader.slice(start, end - start);
    }

    /**
     * Reads the whole list and counts varints without decoding values, so cost grows with list
     * length.
     */
    public int getPostingListSize(int ngramIndex) {
        byte[] list = getPostingList(ngramIndex);
        int count = 0;
        int offset = 0;
        while (offset < list.length) {
            long[] result = Varint.getUvarint(list, offset);
            offset += (int) result[1];
            count++;
        }
        return count;
    }

    // --- Rune offsets ---

    public int runeToByteOffset(int runeOffset) {
        if (runeOffsets.length == 0) {
            return runeOffset;
        }
        int sampleIndex = runeOffset / 100;
        if (sampleIndex >= runeOffsets.length) {
            sampleIndex = runeOffsets.length - 1;
        }
        return runeOffsets[sampleIndex];
    }

    // --- Newlines ---

    public int[] readNewlines(int fileId) {
        byte[] data = toc.newlines().loadItem(reader, fileId, toc.newlines().loadOffsets(reader));
        return decodeSizedDeltas(data);
    }

    // --- Metadata ---

    /**
     * Get the name of the first (or only) repository in this shard.
     * For single-repo shards, this is the only repo.
     * For compound shards, this returns the first sub-repo's name.
     * Use {@link #repositoryName(int)} to resolve per-file repo names in compound shards.
     */
    public String repositoryName() {
        return repoMetaData.get(0).Name;
    }

    /**
     * Get the repository name for a specific document.
     * For single-repo shards, always returns the one repo's name.
     * For compound shards, resolves the per-doc repo assignment.
     */
    public String repositoryName(int docId) {
        int repoIdx = (repos != null) ? repos[docId] : 0;
        return repoMetaData.get(repoIdx).Name;
    }

    /**
     * Get the repo index for a document. Returns 0 for single-repo shards.
     */
    public int repoIndex(int docId) {
        return (repos != null) ? repos[docId] : 0;
    }

    /**
     * Get the list of repository metadata entries.
     * Single-element for single-repo shards, multiple for compound shards.
     */
    public List<RepositoryMetadata> repoMetaData() {
        return repoMetaData;
    }

    /**
     * Whether this is a compound shard containing multiple repositories.
     */
    public boolean isCompound() {
        // A format-17 array with a single entry is not considered compound.
        return repoMetaData.size() > 1;
    }

    /**
     * Set the tombstoned repo indices for this shard.
     */
    void setTombstonedRepoIndices(Set<Integer> tombstonedRepoIndices) {
        // Null is normalised to an empty set so isTombstoned and numLiveFiles never see null.
        this.tombstonedRepoIndices = tombstonedRepoIndices != null ? tombstonedRepoIndices : Collections.emptySet();
    }

    /**
     * Check if a document belongs to a tombstoned repository.
     */
    public boolean isTombstoned(int docId) {
        if (tombstonedRepoIndices.isEmpty()) {
            return false;
        }
        int repoIdx = (repos != null) ? repos[docId] : 0;
        return tombstonedRepoIndices.contains(repoIdx);
    }

    /**
     * Get the set of tombstoned repo indices.
     */
    public Set<Integer> tombstonedRepoIndices() {
        return tombstonedRepoIndices;
    }

    /**
     * Count of live (non-tombstoned) files.
     * For single-repo shards or when nothing is tombstoned, same as numFiles().
     * O(1) when no repos are tombstoned.
     */
    public int numLiveFiles() {
        // Without tombstones this is O(1). Otherwise every document is scanned once.
        if (tombstonedRepoIndices.isEmpty()) {
            return numFiles();
        }
        int count = 0;
        for (int i = 0; i < numFiles(); i++) {
            if (!isTombstoned(i)) {
                count++;
            }
        }
        return count;
    }

    public List<String> branches() {
        return branches(0);
    }

    public List<String> branches(int repoIdx) {
        List<BranchMetadata> branches = repoMetaData.get(repoIdx).Branches;
        if (branches == null) {
            return Collections.emptyList();
        }
        return branches.stream()
                .map(b -> b.Name)
                .collect(Collectors.toList());
    }

    public IndexMetadata metadata() {
        return metadata;
    }

    // --- Branch masks (per-doc bitmask) ---

    /**
     * Get the branch mask for a document. O(1) due to fixed-width encoding.
     * Returns {@link BranchMask#ALL} if there is no branch mask section
     * or the mask lies outside of it.
     */
    public BranchMask getBranchMask(int fileId) {
        if (toc.branchMasks() == null || toc.branchMasks().getSize() == 0) {
            return BranchMask.ALL;
        }

        // Mask width is derived from section size divided by file count. With 1000 files, 16000
        // bytes means 16 bytes (128 bits) per mask and 8000 bytes means 8 bytes (64 bits). Widths
        // of 9 to 15 bytes still read only the first 8.
        int bytesPerMask = toc.branchMasks().getSize() / numFiles();
        int offset = toc.branchMasks().getOffset() + fileId * bytesPerMask;

        if (bytesPerMask >= 16) {
            // 128-bit branch mask (up to 128 branches)
            if (offset + 16 > toc.branchMasks().getOffset() + toc.branchMasks().getSize()) {
                return BranchMask.ALL;
            }
            byte[] data = reader.readBytesAt(offset, 16);
            long lo = readU64LE(data, 0);
            long hi = readU64LE(data, 8);
            return new BranchMask(lo, hi);
        }

        // 64-bit (up to 64 branches)
        if (offset + 8 > toc.branchMasks().getOffset() + toc.branchMasks().getSize()) {
            return BranchMask.ALL;
        }
        byte[] data = reader.readBytesAt(offset, 8);
        long lo = readU64LE(data, 0);
        return new BranchMask(lo, 0L);
    }

    private static long readU64LE(byte[] data, int off) {
        // Masking with 0xFF stops sign extension of negative bytes from polluting higher bits.
        return ((long) data[off] & 0xFFL)
                | (((long) data[off + 1] & 0xFFL) << 8)
                | (((long) data[off + 2] & 0xFFL) << 16)
                | (((long) data[off + 3] & 0xFFL) << 24)
                | (((long) data[off + 4] & 0xFFL) << 32)
                | (((long) data[off + 5] & 0xFFL) << 40)
                | (((long) data[off + 6] & 0xFFL) << 48)
                | (((long) data[off + 7] & 0xFFL) << 56);
    }

    /**
     * Get the branch index (bit position) for a branch name.
     * Returns -1 if the branch is not found.
     */
    public int getBranchIndex(String branchName) {
        // Looks only at branches of repo 0, so in compound shards the index is a bit position for
        // the first repository.
        List<String> branchList = branches();
        for (int i = 0; i < branchList.size(); i++) {
            if (branchList.get(i).equals(branchName)) {
                return i;
            }
        }
        return -1;
    }

    // --- Per-document language ---

    /**
     * Get the language name for a document, or null if unavailable.
     * Uses metadata.LanguageMap to resolve the name.
     */
    public String getFileLanguage(int fileId) {
        if (toc.languages() == null || toc.languages().getSize() == 0) {
            return null;
        }
        if (metadata.LanguageMap == null || metadata.LanguageMap.isEmpty()) {
            return null;
        }
        // Two bytes per file, little-endian code. Reads past the section return null.
        int offset = toc.languages().getOffset() + fileId * 2;
        if (offset + 2 > toc.languages().getOffset() + toc.languages().getSize()) {
            return null;
        }
        byte[] data = reader.readBytesAt(offset, 2);
        int langCode = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8);
        // Reverse lookup: language code -> name
        for (var entry : metadata.LanguageMap.entrySet()) {
            if (entry.getValue() == langCode) {
                return entry.getKey();
            }
        }
        return null;
    }

    // --- Internal helpers for package-private access ---

    SectionReader reader() {
        return reader;
    }

    Toc toc() {
        return toc;
    }

    // --- Symbol support ---

    /**
     * Get the number of symbols in the symbol map.
     */
    public int numSymbols() {
        return toc.symbolMap() != null ? toc.symbolMap().itemCount() : 0;
    }

    /**
     * Get a symbol name by ID.
     */
    public String getSymbolName(int symbolId) {
        // Offsets are reloaded on every call, so looking up many IDs one by one is costlier than
        // getSymbolNames.
        if (toc.symbolMap() == null || symbolId < 0 || symbolId >= toc.symbolMap().itemCount()) {
            return null;
        }
        int[] offsets = toc.symbolMap().loadOffsets(reader);
        byte[] data = toc.symbolMap().loadItem(reader, symbolId, offsets);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Get all symbol names.
     */
    public List<String> getSymbolNames() {
        if (toc.symbolMap() == null) {
            return Collections.emptyList();
        }
        int[] offsets = toc.symbolMap().loadOffsets(reader);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < toc.symbolMap().itemCount(); i++) {
            byte[] data = toc.symbolMap().loadItem(reader, i, offsets);
            names.add(new String(data, StandardCharsets.UTF_8));
        }
        return names;
    }

    /**
     * Get all symbol kind names from the kind map.
     */
    public List<String> getSymbolKindNames() {
        if (toc.symbolKindMap() == null) {
            return Collections.emptyList();
        }
        int[] offsets = toc.symbolKindMap().loadOffsets(reader);
        List<String> kinds = new ArrayList<>();
        for (int i = 0; i < toc.symbolKindMap().itemCount(); i++) {
            byte[] data = toc.symbolKindMap().loadItem(reader, i, offsets);
            kinds.add(new String(data, StandardCharsets.UTF_8));
        }
        return kinds;
    }

    /**
     * Find the kind index for a kind name, or -1 if not found.
     */
    public int getSymbolKindIndex(String kindName) {
        List<String> kinds = getSymbolKindNames();
        for (int i = 0; i < kinds.size(); i++) {
            // Kind names match case-insensitively, unlike branch names.
            if (kinds.get(i).equalsIgnoreCase(kindName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Decode symbols for a specific document.
     */
    public List<Symbol> getSymbols(int fileId) {
        if (toc.fileEndSymbolMeta().getSize() == 0 || toc.symbolMetaData().getSize() == 0) {
            return Collections.emptyList();
        }

        // Load file_end_symbol_meta (cumulative symbol end per file)
        int[] fileEndSymbolMetaData = loadU32Array(toc.fileEndSymbolMeta());
        // Entry fileId is this file's first symbol index and entry fileId + 1 is one past its
        // last, so the array needs numFiles + 1 entries. A file past the end yields no symbols.
        if (fileId + 1 >= fileEndSymbolMetaData.length) {
            return Collections.emptyList();
        }

        int startIdx = fileEndSymbolMetaData[fileId];
        int endIdx = fileEndSymbolMetaData[fileId + 1];
        int numSymbols = endIdx - startIdx;
        if (numSymbols <= 0) {
            return Collections.emptyList();
        }

        // Load symbol_metadata (5 u32s per symbol)
        int[] symMeta = loadU32Array(toc.symbolMetaData());

        // Load per-symbol extends type IDs
        int[] extendsData = loadU32Array(toc.symExtends());

        // Load per-symbol return type IDs
        int[] returnsData = loadU32Array(toc.symReturns());

        // Load symbol map (symbol ID → name)
        List<String> symbolNames = getSymbolNames();

        // Load symbol kind map (kind ID → kind name)
        List<String> kindNames = getSymbolKindNames();

        // Load compound/multi-ID lists for this file's symbols
        List<List<Integer>> implementsLists = loadCompoundIntLists(toc.symImplements(), startIdx, endIdx);
        List<List<Integer>> paramsLists = loadCompoundIntLists(toc.symParams(), startIdx, endIdx);
        List<List<Integer>> throwsLists = loadCompoundIntLists(toc.symThrows(), startIdx, endIdx);

        List<Symbol> symbols = new ArrayList<>();
        for (int i = startIdx; i < endIdx; i++) {
            int baseOffset = i * 5;  // 5 u32s per symbol

            // Stops once a full 5-word record no longer fits, so a truncated metadata section
            // yields a partial list instead of throwing.
            if (baseOffset < 0 || baseOffset + 4 >= symMeta.length) {
                break;
            }

            int symId = symMeta[baseOffset];
            int modifiers = symMeta[baseOffset + 1];
            int kindId = symMeta[baseOffset + 2];
            int parentId = symMeta[baseOffset + 3];
            int parentKindId = symMeta[baseOffset + 4];

            String kind;
            // Out-of-range IDs resolve to an empty string here. For extends and return types they
            // stay null, and in list fields they are silently dropped.
            if (kindId >= 0 && kindId < kindNames.size()) {
                kind = kindNames.get(kindId);
            } else {
                kind = "";
            }

            String parent;
            if (parentId >= 0 && parentId < symbolNames.size()) {
                parent = symbolNames.get(parentId);
            } else {
                parent = "";
            }

            String parentKind;
            if (parentKindId >= 0 && parentKindId < kindNames.size()) {
                parentKind = kindNames.get(parentKindId);
            } else {
                parentKind = "";
            }

            String sym;
            if (symId >= 0 && symId < symbolNames.size()) {
                sym = symbolNames.get(symId);
            } else {
                sym = "";
            }

            // Resolve type relationships
            String extendsType = null;
            if (i < extendsData.length && extendsData[i] >= 0 && extendsData[i] < symbolNames.size()) {
                extendsType = symbolNames.get(extendsData[i]);
            }

            String returnType = null;
            if (i < returnsData.length && returnsData[i] >= 0 && returnsData[i] < symbolNames.size()) {
                returnType = symbolNames.get(returnsData[i]);
            }

            int localIdx = i - startIdx;
            List<String> implementsTypes = resolveSymbolIds(
                localIdx < implementsLists.size() ? implementsLists.get(localIdx) : Collections.emptyList(),
                symbolNames);
            List<String> parameterTypes = resolveSymbolIds(
                localIdx < paramsLists.size() ? paramsLists.get(localIdx) : Collections.emptyList(),
                symbolNames);
            List<String> throwsTypes = resolveSymbolIds(
                localIdx < throwsLists.size() ? throwsLists.get(localIdx) : Collections.emptyList(),
                symbolNames);

            // Construct the appropriate Symbol type
            if (extendsType != null || !implementsTypes.isEmpty()) {
                symbols.add(Symbol.ofClass(sym, kind, parent, parentKind, modifiers,
                        extendsType, implementsTypes));
            } else if (returnType != null || !parameterTypes.isEmpty() || !throwsTypes.isEmpty()) {
                symbols.add(Symbol.ofMethod(sym, kind, parent, parentKind, modifiers,
                        returnType, parameterTypes, throwsTypes));
            } else {
                symbols.add(Symbol.of(sym, kind, parent, parentKind, modifiers));
            }
        }
        return symbols;
    }

    /**
     * The result is indexed relative to startIdx. It may be shorter than the symbol range when the
     * section has fewer items, so callers check localIdx against its size.
     */
    private List<List<Integer>> loadCompoundIntLists(Toc.CompoundSectionRef section,
                                                      int startIdx, int endIdx) {
        if (section == null) return Collections.emptyList();
        int[] offsets = section.loadOffsets(reader);
        List<List<Integer>> result = new ArrayList<>();
        for (int i = startIdx; i < endIdx && i < offsets.length; i++) {
            byte[] data = section.loadItem(reader, i, offsets);
            result.add(decodeIntList(data));
        }
        return result;
    }

    /**
     * Layout is uvarint(count), then signed varints. Decoding stops early if the data runs out
     * before count values.
     */
    private List<Integer> decodeIntList(byte[] data) {
        if (data.length == 0) return Collections.emptyList();
        long[] countResult = Varint.getUvarint(data, 0);
        int count = (int) countResult[0];
        int offset = (int) countResult[1];
        List<Integer> result = new ArrayList<>(count);
        for (int i = 0; i < count && offset < data.length; i++) {
            long[] valResult = Varint.getVarint(data, offset);
            offset += (int) valResult[1];
            result.add((int) valResult[0]);
        }
        return result;
    }

    private List<String> resolveSymbolIds(List<Integer> ids, List<String> symbolNames) {
        if (ids.isEmpty()) return Collections.emptyList();
        List<String> result = new ArrayList<>(ids.size());
        for (int id : ids) {
            if (id >= 0 && id < symbolNames.size()) {
                result.add(symbolNames.get(id));
            }
        }
        return result;
    }

    /**
     * Load a section as an array of u32 values.
     */
    private int[] loadU32Array(SimpleSection section) {
        if (section == null || section.getSize() == 0) {
            return new int[0];
        }
        byte[] data = reader.readBytesAt(section.getOffset(), section.getSize());
        int count = data.length / 4;
        int[] result = new int[count];
        for (int i = 0; i < count; i++) {
            // Little-endian. Values of 2^31 or more come out negative, which is why lookups check
            // >= 0 before indexing. Trailing bytes short of 4 are ignored.
            result[i] = (data[i * 4] & 0xFF) |
                       ((data[i * 4 + 1] & 0xFF) << 8) |
                       ((data[i * 4 + 2] & 0xFF) << 16) |
                       ((data[i * 4 + 3] & 0xFF) << 24);
        }
        return result;
    }

    /**
     * Get all symbol section ranges for a file.
     *
     * @return list of {start, end} byte offset pairs for loaded symbols
     */
    public List<int[]> getSymbolSections(int fileId) {
        if (toc.fileSections() == null) {
            return Collections.emptyList();
        }
        int[] offsets = toc.fileSections().loadOffsets(reader);
        // Files past the end of the offsets table have no sections.
        if (fileId >= offsets.length) {
            return Collections.emptyList();
        }
        byte[] data = toc.fileSections().loadItem(reader, fileId, offsets);
        return decodeDocSections(data);
    }

    /**
     * Decode delta-encoded section ranges from a doc_sections blob.
     * Format: varint(count), then pairs of delta-varints.
     * Each pair is {delta_start, delta_end} cumulative byte offsets.
     */
    private static List<int[]> decodeDocSections(byte[] data) {
        if (data.length == 0) {
            return Collections.emptyList();
        }
        long[] result = Varint.getUvarint(data, 0);
        // Zero bytes consumed means the count varint could not be decoded, so the blob is treated
        // as having no sections.
        if (result[1] == 0) {
            return Collections.emptyList();
        }
        // Count is the number of values, not pairs. An odd trailing value is read but dropped
        // because it has no end partner.
        int count = (int) result[0];  // 2 * numSymbols (pairs)
        int offset = (int) result[1];
        List<int[]> sections = new ArrayList<>();
        int last = 0;
        for (int i = 0; i < count && offset < data.length; i += 2) {
            result = Varint.getVarint(data, offset);
            if (result[1] == 0) {
                break;
            }
            // Deltas accumulate across pairs, not within one pair. Deltas 5, 10, 3, 4 give {5, 15}
            // and {18, 22}.
            last += (int) result[0];
            int start = last;
            offset += (int) result[1];
            if (i + 1 < count) {
                if (offset >= data.length) {
                    break;
                }
                result = Varint.getVarint(data, offset);
                if (result[1] == 0) {
                    break;
                }
                last += (int) result[0];
                int end = last;
                offset += (int) result[1];
                sections.add(new int[]{start, end});
            }
        }
        return sections;
    }

    @Override
    public void close() throws IOException {
        // All lazy accessors read through this reader, so none may be called after close.
        reader.close();
    }

    // --- Metadata model classes ---

    @RequiredArgsConstructor
    public static class IndexMetadata {
        public int IndexFormatVersion;
        public int IndexFeatureVersion;
        public int IndexMinReaderVersion;
        public String IndexTime;
        public boolean PlainASCII;
        public Map<String, Integer> LanguageMap;
        public String ZoektVersion;
        public String ID;
    }

    @RequiredArgsConstructor
    public static class RepositoryMetadata {
        public int ID;
        public String Name;
        public String URL;
        public List<BranchMetadata> Branches;
    }

    @RequiredArgsConstructor
    public static class BranchMetadata {
        public String Name;
        public String Version;
    }
}
