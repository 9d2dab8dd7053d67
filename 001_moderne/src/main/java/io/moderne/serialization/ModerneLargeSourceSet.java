/*
 * Keeps a recipe run's source files on disk. A directory of serialized LST pages is read through a
 * page cache, and the results of generate and edit are written to the run directory as file pairs:
 * an edits- or errors- JSON map of Edit records plus an .lst page holding the matching trees. The
 * constructor picks up the pages, style files, map files and stored source count already present,
 * so a later instance sees an earlier run's state. Each edit call walks the original pages in
 * order, merges them with the stored edits by before-path, applies the mapping function and
 * replaces every old map file with new ones. beforeCycle resets the count and the changeset cache,
 * and extract unpacks LST jars into the directory layout the constructor reads.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.StreamReadConstraints;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.serialization.dedup.JavaTypeCopyVisitor;
import io.moderne.serialization.reader.SourceFileCache;
import io.moderne.serialization.reader.SourceFileIterator;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.UnaryOperator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dorlerio.Changeset;
import org.dorlerio.LargeSourceSet;
import org.dorlerio.Recipe;
import org.dorlerio.Result;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.ListUtils;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.maven.MavenSettings;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.xml.tree.Xml;

public class ModerneLargeSourceSet implements LargeSourceSet {
    /**
     * Number of source files an EditPage collects before flushIfFull writes it out as one map/lst
     * pair; also handed to the page cache.
     */
    public static final int DEFAULT_SEGMENT_SIZE = 200;

    /**
     * Used as Jackson's maxStringLength, so string length is effectively unbounded when pages are
     * read.
     */
    public static final int DEFAULT_MAX_STRING_LENGTH = Integer.MAX_VALUE;

    /**
     * Built for the format version read from scm.properties; its mapper writes the map files and
     * write() writes the .lst pages.
     */
    final TreeSerializer serializer;
    /**
     * Cache over the original pages and style files, keyed by directory relative to the LST
     * directory; edit and getBefore iterate it.
     */
    final SourceFileCache lstPages;
    private final Path runDirectory;
    final int prefetch;
    final int segmentSize;

    /**
     * Last non-null Maven settings seen on a pom during edit, copied into later poms whose
     * resolution result has none.
     */
    @Nullable
    private MavenSettings mavenSettings;

    private static final Counter repairedSettingsCounter = Metrics.counter("moderne.ast.maven.settings.repaired");

    /**
     * Map files of edits whose after tree holds an error, sorted by name; null until the
     * constructor finds some or generate creates the list. Each .map has an .lst with the same
     * stem.
     */
    @Nullable
    List<File> errorFiles;

    /**
     * Count of edits in the final, partly filled error page written by the last edit call;
     * editFragmentSize is the same for normal edits.
     */
    @Nullable
    Integer errorFragmentSize;

    @Nullable
    List<File> editFiles;

    @Nullable
    Integer editFragmentSize;

    /**
     * Set through setRecipe and recorded in every DeleteEdit.
     */
    @Nullable
    private List<Recipe> recipeStack;

    /**
     * sources.count in the run directory: edit writes the number of original files it visited, and
     * the constructor reads it back.
     */
    private Path sourcesCountFile;
    private int sourceFileCount;

    public ModerneLargeSourceSet(@Nullable ClassLoader classLoader, Path lstDirectory, Path recipeRunDirectory) {
        // No prefetch and the default segment size of 200.
        this(classLoader, lstDirectory, recipeRunDirectory, 0, DEFAULT_SEGMENT_SIZE);
    }

    public ModerneLargeSourceSet(@Nullable ClassLoader classLoader, Path lstDirectory, Path recipeRunDirectory, int prefetch, int segmentSize) {
        this.prefetch = prefetch;
        this.segmentSize = segmentSize;
        // The format version must be known before both the serializer and the page cache are
        // built.
        LstFormatVersion lstFormatVersion = readLstFormatVersion(lstDirectory);
        serializer = TreeSerializer.builder()
                .classLoader(classLoader)
                .lstVersion(lstFormatVersion)
                .build();
        runDirectory = recipeRunDirectory;

        // Groups each file by its parent directory relative to lstDirectory, e.g.
        // lstDirectory/0/a.lst gets key "0", matching the per-jar folders that extract writes.
        Collector<Path, ?, Map<String, List<Path>>> lstFilesCollector = Collectors.groupingBy(path -> lstDirectory.relativize(path.resolve("..").normalize()).toString());

        // Two walks, because a stream can be consumed only once; the try closes both.
        try (Stream<Path> files = Files.walk(lstDirectory);
             Stream<Path> styleFiles = Files.walk(lstDirectory)
        ) {
            lstPages = new SourceFileCache(
                    files
                            .filter(path -> {
                                if (!path.toString().endsWith(".lst") && !path.toString().endsWith(".ast")) {
                                    return false;
                                }
                                return true;
                            })
                            .collect(lstFilesCollector),
                    styleFiles
                            .filter(path -> path.toString().endsWith(".styles"))
                            .collect(lstFilesCollector),
                    StreamReadConstraints.builder().maxNestingDepth(2000).maxStringLength(DEFAULT_MAX_STRING_LENGTH).build(),
                    lstFormatVersion,
                    segmentSize
            );
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        // File.listFiles returns null when the directory is missing or unreadable, hence the null
        // check; errorFiles then stays null.
        File[] errorMaps = recipeRunDirectory.toFile().listFiles(file -> {
            if (file.getName().endsWith(".map") && file.getName().startsWith("errors-")) {
                return true;
            }
            return false;
        });

        if (errorMaps != null && errorMaps.length > 0) {
            //noinspection ConstantConditions
            errorFiles = new ArrayList<>(errorMaps.length);
            Collections.addAll(errorFiles, errorMaps);
            // Ensure that files are processed in the order they were generated
            errorFiles.sort(Comparator.comparing(File::getName));
        }


        File[] editMaps = recipeRunDirectory.toFile().listFiles(file -> {
            if (file.getName().endsWith(".map") && file.getName().startsWith("edits-")) {
                return true;
            }
            return false;
        });

        if (editMaps != null && editMaps.length > 0) {
            //noinspection ConstantConditions
            editFiles = new ArrayList<>(editMaps.length);
            Collections.addAll(editFiles, editMaps);
            // Names end in the nanoTime of writing, so sorting by name restores the order the
            // pages were produced in.
            editFiles.sort(Comparator.comparing(File::getName));
        }

        sourcesCountFile = recipeRunDirectory.resolve("sources.count");
        // Without the file the count stays 0 until edit writes it.
        if (Files.exists(sourcesCountFile)) {
            try {
                sourceFileCount = Integer.parseInt(new String(Files.readAllBytes(sourcesCountFile)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Falls back to V1 when scm.properties is missing, has no lstFormatVersion, can't be read, or
     * fromString throws NumberFormatException; the value is trimmed before parsing.
     */
    private static LstFormatVersion readLstFormatVersion(Path lstDirectory) {
        try {
            Path scmProps = lstDirectory.resolve("scm.properties");
            if(Files.exists(scmProps)) {
                Properties properties = new Properties();
                try(BufferedReader r = Files.newBufferedReader(scmProps)) {
                    properties.load(r);
                    return Optional.ofNullable(properties.get("lstFormatVersion"))
                            .map(Object::toString)
                            .map(String::trim)
                            .map(LstFormatVersion::fromString)
                            .orElse(LstFormatVersion.V1);
                }
            }
        } catch (IOException | NumberFormatException e) {
            // ignore
        }
        return LstFormatVersion.V1;
    }

    // Helper to unzip the LST uncompressed
    @SneakyThrows
    public static void extract(List<File> lstJarFiles, File lstDirectory, @Nullable Long totalWeight, OpenOption... options) {
        // With no options CREATE is assumed, so an existing directory is treated as already
        // extracted and left as it is.
        if (options.length == 0) {
            options = new OpenOption[]{StandardOpenOption.CREATE};
        }
        // CREATE_NEW fails on an existing directory and TRUNCATE_EXISTING deletes it before
        // extracting again; if it still exists after these checks, mkdirs below returns false and
        // the method throws.
        if (lstDirectory.exists()) {
            //noinspection ConstantConditions
            if (containsOption(options, StandardOpenOption.CREATE_NEW)) {
                throw new IllegalStateException("LST directory " + lstDirectory + " already exists.");
            } else if (containsOption(options, StandardOpenOption.TRUNCATE_EXISTING) && !lstDirectory.delete()) {
                throw new IllegalStateException("Unable to delete LST directory " + lstDirectory);
            } else if (containsOption(options, StandardOpenOption.CREATE)) {
                return;
            }
        }

        //noinspection ResultOfMethodCallIgnored
        if (!lstDirectory.mkdirs()) {
            throw new IllegalStateException("Unable to create LST directory " + lstDirectory);
        }

        // Each jar's entries go under a folder named by the jar's index, e.g. the second jar's
        // a/b.lst lands in 1/a/b.lst and becomes cache key "1/a".
        for (int jarIndex = 0; jarIndex < lstJarFiles.size(); jarIndex++) {
            File lstJarFile = lstJarFiles.get(jarIndex);
            if (totalWeight != null) {
                validateLstWeight(lstJarFile, totalWeight);
            }
            try (JarFile jar = new JarFile(lstJarFile)) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry file = entries.nextElement();
                    if (file.getName().endsWith(".lst") || file.getName().endsWith(".ast")) {
                        try (InputStream is = jar.getInputStream(file)) {
                            Path entryFile = resolveEntry(lstDirectory, jarIndex + "/" + file.getName());
                            File entryFileParent = entryFile.toFile().getParentFile();
                            if (!entryFileParent.exists() && !entryFileParent.mkdirs()) {
                                throw new IOException("Unable to create LST file because its directory could not be created " + entryFileParent);
                            }
                            Files.copy(is, entryFile, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (file.getName().endsWith(".styles")) {
                        try (InputStream is = jar.getInputStream(file)) {
                            Path entryFile = resolveEntry(lstDirectory, jarIndex + "/" + file.getName());
                            File entryFileParent = entryFile.toFile().getParentFile();
                            if (!entryFileParent.exists() && !entryFileParent.mkdirs()) {
                                throw new IOException("Unable to create style file because its directory could not be created " + entryFileParent);
                            }
                            Files.copy(is, entryFile, StandardCopyOption.REPLACE_EXISTING);
                        }
                    } else if (file.getName().endsWith(".properties")) {
                        // Only a top-level scm.properties goes to the root, where
                        // readLstFormatVersion looks for it; other properties files stay in the
                        // jar's folder. When several jars carry one, REPLACE_EXISTING leaves the
                        // last jar's copy.
                        boolean rootFile = file.getName().equals("scm.properties");
                        try (InputStream is = jar.getInputStream(file)) {
                            Path entryFile = resolveEntry(lstDirectory, rootFile ? file.getName() : jarIndex + "/" + file.getName());
                            File entryFileParent = entryFile.toFile().getParentFile();
                            if (!entryFileParent.exists() && !entryFileParent.mkdirs()) {
                                throw new IOException("Unable to create properties file because its directory could not be created " + entryFileParent);
                            }
                            Files.copy(is, entryFile, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }

    /**
     * Normalizes base and entry and refuses any entry whose path ends up outside the base, e.g.
     * "0/../../x.lst" throws IOException instead of being written.
     */
    private static Path resolveEntry(File lstDirectory, String entryName) throws IOException {
        Path base = lstDirectory.toPath().toAbsolutePath().normalize();
        Path entryFile = base.resolve(entryName).normalize();
        if (!entryFile.startsWith(base)) {
            throw new IOException("Entry is outside of the LST directory: " + entryName);
        }
        return entryFile;
    }

    /**
     * Counts .lst/.ast entries; a jar with exactly one such entry and a total weight above 700,000
     * is rejected, while jars with several entries pass at any weight.
     */
    private static void validateLstWeight(File lstJarFile, long totalWeight) throws IOException {
        int numberOfLsts = 0;
        try (JarFile jar = new JarFile(lstJarFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry file = entries.nextElement();
                if (file.getName().endsWith(".lst") || file.getName().endsWith(".ast")) {
                    numberOfLsts++;
                }
            }
        }
        if (numberOfLsts == 1 && totalWeight > 700_000L) {
            throw new IllegalArgumentException("This LST is too large to be processed by Acme as it was produced by an older version of the build plugins or CLI. " +
                    "Please update to the latest plugin version " +
                    "( https://docs.acme.example/release/releases ) " +
                    "or CLI version ( https://docs.acme.example/acme-cli/cli-intro ) " +
                    "and re-generate the LST. " +
                    "Large LSTs can successfully be processed by Acme starting with the 2023-06-18 release.");
        }
    }

    private static boolean containsOption(OpenOption[] options, OpenOption select) {
        for (OpenOption option : options) {
            // Identity comparison is enough here because StandardOpenOption values are enum
            // constants.
            if (option == select) {
                return true;
            }
        }
        return false;
    }

    public void setRecipe(List<Recipe> recipeStack) {
        this.recipeStack = recipeStack;
    }


    /**
     * Resets the count that edit increments and drops cached changesets, so getChangeset creates
     * fresh ones afterwards.
     */
    public void beforeCycle() {
        sourceFileCount = 0;
        changesets.clear();
    }

    @Override
    public ModerneLargeSourceSet generate(@Nullable Collection<? extends SourceFile> ls) {
        // Null or empty input changes nothing and starts no timer.
        if (ls == null || ls.isEmpty()) {
            return this;
        }

        Timer.Sample timer = Timer.start();
        EditPage errors = new EditPage();
        EditPage generates = new EditPage();
        if (errorFiles == null) {
            errorFiles = new ArrayList<>();
        }
        if (editFiles == null) {
            editFiles = new ArrayList<>();
        }
        for (SourceFile sourceFile : ls) {
            boolean isError = hasError(sourceFile);
            EditPage editPage = isError ? errors : generates;
            editPage.add(new GeneratedEdit(sourceFile.getSourcePath().toString(), -1), sourceFile);
            flushIfFull(editPage, isError ? errorFiles : editFiles, isError);
        }

        writePage(errors, errorFiles, true);
        writePage(generates, editFiles, false);

        timer.stop(generateTimer);

        return this;
    }

    @Override
    public ModerneLargeSourceSet edit(UnaryOperator<SourceFile> map) {
        Timer.Sample timer = Timer.start();
        EditPage newError = new EditPage();
        EditPage newEdit = new EditPage();
        List<File> newErrorFiles = new ArrayList<>();
        List<File> newEditFiles = new ArrayList<>();

        try {
            // Stored GeneratedEdits come first in each list and have no original to match;
            // applyEdits re-maps them and returns the first other edit as the pending one.
            PageEditIterator errorIt = new PageEditIterator(this, errorFiles);
            Edit nextError = applyEdits(map, errorIt, newError, newErrorFiles, true);
            PageEditIterator editIt = new PageEditIterator(this, editFiles);
            Edit nextEdit = applyEdits(map, editIt, newEdit, newEditFiles, false);
            // Only one pending edit per list is compared with each original file, so matching
            // relies on the stored edits being in the same order as this iteration.
            SourceFileIterator it = lstPages.iterator(true);

            while (it.hasNext()) {
                SourceFile before = it.nextFile();
                // A null file ends the walk early.
                if (before == null) {
                    break;
                }
                // A pom whose resolution result carries settings updates the remembered ones; a
                // pom whose result has none gets the remembered settings copied in and the repair
                // counted. Documents without the marker pass unchanged.
                if (before instanceof Xml.Document) {
                    Xml.Document doc = (Xml.Document) before;
                    before = doc.getMarkers()
                            .findFirst(MavenResolutionResult.class)
                            .map(r -> {
                                if (r.getMavenSettings() != null) {
                                    mavenSettings = r.getMavenSettings();
                                } else if (mavenSettings != null) {
                                    repairedSettingsCounter.increment();
                                    return doc.withMarkers(
                                            doc.getMarkers()
                                                    .computeByType(r, (all, current) -> all.withMavenSettings(mavenSettings))
                                    );
                                }
                                return doc;
                            })
                            .orElse(doc);
                }
                // Every original file visited is counted, including deleted and unchanged ones.
                sourceFileCount++;

                boolean matchesNextEdit = nextEdit != null && before.getSourcePath().toString()
                        .equals(nextEdit.getBeforePath());
                boolean matchesNextError = nextError != null && before.getSourcePath().toString()
                        .equals(nextError.getBeforePath());
                SourceFile after;
                // A file with a stored edit continues from that edit's after tree rather than the
                // original, so changes accumulate over edit calls; a null stored after stays null
                // and map is not called.
                if (matchesNextEdit || matchesNextError) {
                    if (matchesNextEdit) {
                        after = nextEdit.getAfter();
                    } else {
                        after = nextError.getAfter();
                    }
                    if (after != null) {
                        after = map.apply(after);
                    }
                } else {
                    after = map.apply(before);
                }
                if (after == null) {
                    // The DeleteEdit carries the page key and index of the original file.
                    newEdit.add(new DeleteEdit(before.getId(), before.getSourcePath().toString(), it.getCurrentKey(),
                            it.getCurrentIndex(), Collections.singletonList(recipeStack)), null);
                    flushIfFull(newEdit, newEditFiles, false);
                } else {
                    Edit edit;
                    // An edit once stored as an error stays among the errors even if the new tree
                    // has none.
                    boolean isError = matchesNextError || hasError(after);
                    if (after != before) {
                        // The before-path of a matched edit is kept, so the record still names the
                        // original file even if an earlier edit moved it.
                        String lookupInEdit = matchesNextEdit ? nextEdit.getBeforePath() : matchesNextError ? nextError.getBeforePath() : before.getSourcePath().toString();
                        Result diff = new Result(before, after);
                        // A change that prints no difference under DiffOptions is not recorded.
                        // A matched stored edit is still consumed, so the next one can match.
                        if (diff.diff(Paths.get(""), new DiffOptions()).isEmpty()) {
                            if (matchesNextEdit) {
                                nextEdit = editIt.hasNext() ? editIt.takeNextEdit() : null;
                            } else if (matchesNextError) {
                                nextError = errorIt.hasNext() ? errorIt.takeNextEdit() : null;
                            }
                            continue;
                        }
                        // The after index is the position the tree takes in its page, e.g. 3 when
                        // the page already holds 3 files; the last argument is whether the diff
                        // printed with DefaultMarkerPrinter is empty.
                        edit = new UpdateEdit(before.getId(), lookupInEdit, after.getSourcePath().toString(),
                                (isError ? newError : newEdit).files().size(), it.getCurrentKey(), it.getCurrentIndex(),
                                new Result(before, after).diff(Paths.get(""), new DefaultMarkerPrinter()).isEmpty());
                    } else {
                        // Same instance back from map: a matched stored edit is carried over
                        // unchanged, while an untouched file with no stored edit leaves no record.
                        if (matchesNextEdit) {
                            edit = nextEdit;
                        } else if (matchesNextError) {
                            edit = nextError;
                        } else {
                            continue;
                        }
                    }

                    EditPage editPage = isError ? newError : newEdit;
                    editPage.add(edit, after);
                    flushIfFull(editPage, isError ? newErrorFiles : newEditFiles, isError);
                }

                // Advances whichever pending edit was consumed; the continue paths above advance
                // theirs themselves.
                if (matchesNextEdit) {
                    nextEdit = editIt.hasNext() ? editIt.takeNextEdit() : null;
                } else if (matchesNextError) {
                    nextError = errorIt.hasNext() ? errorIt.takeNextEdit() : null;
                }

            }

            // Writes the remaining new entries before deleting every previously stored map and
            // .lst pair, then the new lists take their place.
            errorFiles = flushEditPages(newError, newErrorFiles, errorFiles, true);
            errorFragmentSize = newError.edits().size();
            editFiles = flushEditPages(newEdit, newEditFiles, editFiles, false);
            editFragmentSize = newEdit.edits().size();
            Files.write(sourcesCountFile, Integer.toString(sourceFileCount).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Stopped in finally, so failed runs are timed as well.
            timer.stop(editTimer);
        }
        return this;
    }

    /**
     * On the last cycle the unfiltered changeset is built and cached.
     */
    public void afterCycle(boolean lastCycle) {
        if (lastCycle) {
            getChangeset();
        }
    }

    public void clearCache() {
        lstPages.reset();
    }

    @Nullable
    private Edit applyEdits(UnaryOperator<SourceFile> map, PageEditIterator editIter, EditPage editPage, List<File> editFiles, boolean isErrors) {
        Edit edit = editIter.hasNext() ? editIter.takeNextEdit() : null;
        while (edit instanceof GeneratedEdit) {
            editPage.add(edit, map.apply(edit.getAfter()));
            flushIfFull(editPage, editFiles, isErrors);
            edit = editIter.hasNext() ? editIter.takeNextEdit() : null;
        }
        return edit;
    }

    /**
     * Each .lst name is derived by replacing ".map", e.g. edits-123.map pairs with edits-123.lst;
     * a failed delete of either throws.
     */
    private List<File> flushEditPages(EditPage editPage, List<File> inProgressEdits, @Nullable List<File> storedEdits, boolean isErrors) {
        writePage(editPage, inProgressEdits, isErrors);
        if (storedEdits != null) {
            for (File mapFile : storedEdits) {
                //noinspection ConstantConditions
                File lstFile = mapFile.toPath().resolveSibling(mapFile.getName().replace(".map", ".lst")).toFile();
                if (!mapFile.delete() || !lstFile.delete()) {
                    throw new RuntimeException("Unable to delete edit file " + mapFile);
                }
            }
        }
        return inProgressEdits;
    }

    private boolean hasError(SourceFile after) {
        // The visitor sets the flag when it finds an error anywhere in the tree.
        AtomicBoolean errorFound = new AtomicBoolean(false);
        new ErrorDetectingVisitor(errorFound).visit(after, 0);
        return errorFound.get();
    }

    /**
     * Cached in changesets under a filter whose two fields are null.
     */
    public Changeset getChangeset() {
        return getChangeset(new ChangesetFilter(null, null));
    }

    @Nullable
    public SourceFile getBefore(Path sourcePath) {
        SourceFileIterator it = lstPages.iterator(false);
        while (it.hasNext()) {
            SourceFile next = it.nextFile();
            if (next != null && next.getSourcePath().equals(sourcePath)) {
                return next;
            }
        }

        return null;
    }

    /**
     * Changesets cached per filter and shared by callers; beforeCycle clears it.
     */
    private final Map<ChangesetFilter, EditChangeset> changesets = Collections.synchronizedMap(new ChangesetMap(this));

    public Changeset getChangeset(ChangesetFilter filter) {
        // A synchronized map runs computeIfAbsent under its lock, so each filter gets one
        // changeset until the cache is cleared.
        return changesets.computeIfAbsent(filter, d -> new EditChangeset(ModerneLargeSourceSet.this, d));
    }

    private static final Timer editTimer = Timer.builder("moderne.lss.edit").register(Metrics.globalRegistry);
    private static final Timer generateTimer = Timer.builder("moderne.lss.generate").register(Metrics.globalRegistry);
    static final Timer loadEditPageTimer = Timer.builder("moderne.lss.load.edit.page").register(Metrics.globalRegistry);

    /**
     * Writes out and clears the edit page once it holds a full segment.
     */
    private void flushIfFull(EditPage editPage, List<File> editFiles, boolean isErrors) {
        // segmentSize counts files, not edits.
        if (editPage.files().size() >= segmentSize) {
            writePage(editPage, editFiles, isErrors);
            editPage.clear();
        }
    }

    /**
     * Writes two files sharing one stem, errors- or edits- plus System.nanoTime(): the Edit
     * records as JSON (.map) and the trees in the same order (.lst). The page is not cleared here;
     * flushIfFull does that.
     */
    private void writePage(EditPage editPage, List<File> editFiles, boolean isErrors) {
        if (editPage.edits().isEmpty()) {
            return;
        }

        List<Edit> edits = editPage.edits();

        // Generated sources are passed through the type copy visitor before they are written
        JavaTypeCopyVisitor javaTypeVisitor = new JavaTypeCopyVisitor();
        List<SourceFile> files = ListUtils.map(editPage.files(), (i, sf) -> edits.get(i) instanceof GeneratedEdit ? (SourceFile) javaTypeVisitor.visitNonNull(sf, 0) : sf);

        if (edits.isEmpty()) {
            return;
        }

        String id = (isErrors ? "errors-" : "edits-") + System.nanoTime();
        File editFile = runDirectory.resolve(id + ".map").toFile();
        File lstFile = runDirectory.resolve(id + ".lst").toFile();

        try {
            serializer.getMapper().writeValue(editFile, edits);
            serializer.write(files, null, lstFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Only after both files are written is the map recorded in the list.
        editFiles.add(editFile);
    }

    /**
     * Returns the given size when known; otherwise counts the edits in the last stored map file,
     * or returns 0 when none is stored. A read failure becomes a RuntimeException.
     */
    private Integer lastFragmentSize(@Nullable Integer lastEditFragmentSize, @Nullable List<File> storedEdits) {
        if (lastEditFragmentSize == null) {
            if (storedEdits != null && !storedEdits.isEmpty()) {
                List<Edit> edits;
                try {
                    edits = serializer.getMapper().readValue(storedEdits.get(storedEdits.size() - 1),
                            new EditListTypeReference());
                    //noinspection ConstantConditions
                    lastEditFragmentSize = edits.size();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            } else {
                lastEditFragmentSize = 0;
            }
        }
        return lastEditFragmentSize;
    }

    public int getSourceFileCount() {
        return sourceFileCount;
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@c")
    public abstract static class Edit {

        // Reference to the EditPage that contains this edit.
        transient EditPage page;
        abstract public <E extends Edit> E withAfterIndex(Integer afterIndex);

        @SuppressWarnings("unused")
        @JsonProperty("@c")
        public String getJacksonPolymorphicTypeTag() {
            return getClass().getName();
        }

        @Nullable
        abstract public String getBeforePath();

        @Nullable
        abstract public SourceFile getAfter();

        abstract public boolean isInvisible();

        /**
         * Subtypes that point into an original page override these; the rest throw.
         */
        public int getLstIndex() {
            throw new UnsupportedOperationException("LST index not supported.");
        }

        public String getLstGroup() {
            throw new UnsupportedOperationException("LST group not supported.");
        }
    }
}
