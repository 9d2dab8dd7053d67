/*
 * Runs recipe cycles over LSTs stored on disk and persists each cycle's results as paged files in
 * a run directory. The constructor indexes the LST directory into an LstSource and picks up any
 * edit and error page files left by earlier cycles. A cycle resets iteration in beforeCycle or
 * generate. Then edit streams the sources from the index, replays stored edits in step with them,
 * applies the recipe function, writes changed results into new error or edit pages and deletes the
 * previous cycle's pages. afterCycle drops the iterator, so beforeCycle or generate must run
 * before the next edit. Changesets built from the pages are cached per filter until a cycle clears
 * them.
 */
package io.moderne.serialization;

import static io.micrometer.core.instrument.Metrics.globalRegistry;
import static java.util.Collections.singletonList;
import static java.util.Comparator.comparing;
import static java.util.stream.Collectors.groupingBy;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Timer;
import io.moderne.serialization.ids.IdGenerator;
import io.moderne.serialization.index.CompositeSourceIndex;
import io.moderne.serialization.index.DirectorySourceIndex;
import io.moderne.serialization.index.LstSource;
import io.moderne.serialization.index.SingleDirectoryIndex;
import io.moderne.serialization.index.SourceIterator;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.dorlerio.Changeset;
import org.dorlerio.Cursor;
import org.dorlerio.LargeSourceSet;
import org.dorlerio.PrintOutputCapture;
import org.dorlerio.Recipe;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.MetricsHelper;
import org.dorlerio.quark.Quark;
import org.dorlerio.remote.Remote;

/**
 * Facilitates storing LSTs to disk and iterating over them later.
 */
public class ModerneLargeSourceSet implements LargeSourceSet {
    /**
     * Most sources a result page holds before flushIfFull writes it. For V3 LSTs the constructor
     * sets the field to Integer.MAX_VALUE instead, so pages are written only by explicit writePage
     * calls.
     */
    public static final int DEFAULT_SEGMENT_SIZE = 200;

    /**
     * Jackson nesting-depth limit, applied to both reading and writing non-V3 LSTs.
     */
    public static final int MAX_NESTING_DEPTH = 10_000;
    /**
     * Read limit on string length for non-V3 LSTs; Integer.MAX_VALUE effectively lifts Jackson's
     * default cap.
     */
    public static final int DEFAULT_MAX_STRING_LENGTH = Integer.MAX_VALUE;

    /**
     * Writes result pages: the edit list through its mapper to the .map file, and the sources to
     * the .lst file.
     */
    final TreeSerializer serializer;
    /**
     * Index over the input LSTs. Every pass draws a fresh iterator from it, and getBefore looks up
     * originals through it.
     */
    final LstSource lstSource;

    /**
     * The directory where the files related to this run are stored, including the edit and error files
     * produced during an {@link LargeSourceSet#edit} call and the source count.
     */
    private final Path runDirectory;
    final int prefetch;

    /**
     * Page flush threshold: Integer.MAX_VALUE for V3 LSTs, the constructor argument otherwise.
     */
    private final int segmentSize;
    /**
     * When set, edit installs it as the thread context class loader for the whole pass, and the
     * serializer is built with it.
     */
    private final @Nullable ClassLoader classLoader;

    /**
     * Globs for source files to exclude.
     */
    private final @Nullable List<String> excludedFiles;

    /**
     * Edit files produced by previous cycles that still have errors.
     */
    @Nullable
    List<File> errorFiles;

    /**
     * Edit files produced by previous cycles that do not have errors but do have changes.
     */
    @Nullable
    List<File> editFiles;

    /**
     * Recipe stack of the current run, stored as the attribution on deletions recorded by edit.
     */
    private @Nullable List<Recipe> recipeStack;

    /**
     * The sources.count file in the run directory. Edit writes it at the end of every pass, and
     * the constructor reads it back so a new instance reports the last count.
     */
    private final Path sourceCountFile;

    /**
     * Tracks the page files written for this run. Edit reads stored pages from it rather than from
     * errorFiles or editFiles, and writePage and mergeStoredEdits keep it in step.
     */
    final ResultFileIndex resultFileIndex;

    /**
     * Distinct, non-excluded sources visited by the last edit pass. Reset to zero by beforeCycle
     * and generate, and loaded from sources.count at construction.
     */
    @Getter
    private int sourceFileCount;

    /**
     * Cursor over lstSource for the current pass. It is null after afterCycle, and edit then fails
     * in requireNonNull until beforeCycle or generate replaces it.
     */
    private @Nullable SourceIterator currentIterator;

    /**
     * Changesets cached per filter, in a synchronized map so concurrent getChangeset calls share
     * it. Cleared at the start of a cycle and after each edit, because the stored pages change
     * then.
     */
    private final Map<ChangesetFilter, ModerneChangeset> changesets = Collections.synchronizedMap(new ChangesetRegistry(this));

    /**
     * Timers are registered once in the global registry and shared by all instances; these two
     * time whole edit and generate calls.
     */
    private static final Timer editTimer = Timer.builder("moderne.lss.edit").register(globalRegistry);
    private static final Timer generateTimer = Timer.builder("moderne.lss.generate").register(globalRegistry);
    static final Counter pageIndexOffCounter = Metrics.counter("moderne.lss.edits.page.index.off");
    static final Timer loadEditPageTimer = Timer.builder("moderne.lss.load.edit.page").register(globalRegistry);

    /**
     * Uses the default segment size, no exclusions and the default result index.
     */
    public ModerneLargeSourceSet(Path lstDirectory, Path recipeRunDirectory) {
        this(lstDirectory, recipeRunDirectory, null, DEFAULT_SEGMENT_SIZE, null);
    }

    /**
     * Loads without a class loader, with a filter that accepts every LST path.
     */
    public ModerneLargeSourceSet(Path lstDirectory, Path recipeRunDirectory, @Nullable List<String> excludedFiles, int segmentSize, @Nullable ResultFileIndex resultFileIndex) {
        this(null, lstDirectory, path -> true, recipeRunDirectory, 0, excludedFiles, segmentSize, resultFileIndex);
    }

    /**
     * Uses a DefaultResultFileIndex on the run directory.
     */
    public ModerneLargeSourceSet(@Nullable ClassLoader classLoader, Path lstDirectory, Predicate<Path> lstFilter, Path recipeRunDirectory) {
        this(classLoader, lstDirectory, lstFilter, recipeRunDirectory, 0, null, DEFAULT_SEGMENT_SIZE, new DefaultResultFileIndex(recipeRunDirectory, (byte) 0));
    }

    /**
     * Builds the source index and restores the state of a run directory that earlier cycles may
     * already have filled. A null resultFileIndex falls back to a DefaultResultFileIndex on the
     * run directory.
     */
    private ModerneLargeSourceSet(@Nullable ClassLoader classLoader, Path lstDirectory, Predicate<Path> lstFilter, Path recipeRunDirectory, int prefetch, @Nullable List<String> excludedFiles,
                                  int segmentSize, @Nullable ResultFileIndex resultFileIndex) {
        this.classLoader = classLoader;
        this.prefetch = 0;
        if (resultFileIndex == null) {
            this.resultFileIndex = new DefaultResultFileIndex(recipeRunDirectory, (byte) 0);
        } else {
            this.resultFileIndex = resultFileIndex;
        }

        this.excludedFiles = excludedFiles;
        // The metadata's format version selects the index type, the page size and the serializer's
        // write version.
        LstMetadata metadata = LstMetadata.loadFromDirectory(lstDirectory);
        this.segmentSize = metadata.getFormatVersion() == LstFormatVersion.V3 ? Integer.MAX_VALUE : segmentSize;

        serializer = TreeSerializer.builder()
                .classLoader(classLoader)
                .lstMetadata(metadata)
                .writeVersion(metadata.getFormatVersion())
                .omitUuidOnSerialization(false)
                .build();

        runDirectory = recipeRunDirectory;

        // Keys each path by its parent directory relative to lstDirectory. For example,
        // lstDirectory/a/b/x.lst groups under a/b, and a file directly in lstDirectory groups
        // under the empty string.
        Collector<Path, ?, Map<String, List<Path>>> groupingFunction = groupingBy(path ->
                lstDirectory.relativize(path.resolve("..").normalize()).toString());

        // V3 layout: each directory holding a meta.bin is one source set.
        if (metadata.getFormatVersion() == LstFormatVersion.V3 && Files.exists(lstDirectory.resolve("meta.bin"))) {
            // Walks twice because a Stream can be consumed only once; try-with-resources closes
            // both.
            try (Stream<Path> contents = Files.walk(lstDirectory);
                 Stream<Path> contents2 = Files.walk(lstDirectory)) {
                // Directories containing meta.bin, sorted so the order of the per-directory
                // indexes is deterministic.
                List<Path> paths = contents
                        .filter(p -> p.getFileName() != null && p.getFileName().toString().equals("meta.bin"))
                        .map(Path::getParent)
                        .sorted()
                        .collect(Collectors.toList());
                Map<String, List<Path>> groupedStyles = contents2
                        .filter(p -> p.toString().endsWith(".styles"))
                        .sorted()
                        .collect(groupingFunction);

                // With one meta.bin, the index is still rooted at lstDirectory itself, even if the
                // meta.bin sits in a subdirectory.
                if (paths.size() <= 1) {
                    // empty, or single source set
                    lstSource = new SingleDirectoryIndex(lstDirectory, groupedStyles, segmentSize);
                } else {
                    List<LstSource> sourceIndices = new ArrayList<>(paths.size());
                    for (Path p : paths) {
                        // Empty when meta.bin lies directly in lstDirectory.
                        String relativePath = lstDirectory.relativize(p).toString();

                        Map<String, List<Path>> subsetStyle = new HashMap<>();
                        for (Map.Entry<String, List<Path>> entry : groupedStyles.entrySet()) {
                            // Style groups are matched to a source set by string prefix of their
                            // relative directory. For example, source set a/b takes style groups
                            // a/b and a/b/c.
                            if (entry.getKey().startsWith(relativePath) ||
                                    // Handle the case where there is only one logical group, and the group name is ""
                                    relativePath.isEmpty()) {
                                subsetStyle.put(entry.getKey(), entry.getValue());
                            }
                        }

                        sourceIndices.add(new SingleDirectoryIndex(p, subsetStyle, segmentSize));
                    }
                    lstSource = new CompositeSourceIndex(sourceIndices);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else {
            // Older layouts: .lst or .ast files grouped by directory, with lstFilter and the
            // Jackson limits passed to DirectorySourceIndex.
            try (Stream<Path> contents = Files.walk(lstDirectory);
                 Stream<Path> contents2 = Files.walk(lstDirectory)) {
                lstSource = new DirectorySourceIndex(
                        contents
                                // Already filter to .lst files, so we can get the list of groups.
                                .filter(p -> p.toString().endsWith(".lst") || p.toString().endsWith(".ast"))
                                .sorted()
                                .collect(groupingFunction),
                        contents2
                                .filter(p -> p.toString().endsWith(".styles"))
                                .sorted()
                                .collect(groupingFunction),
                        lstFilter,
                        StreamReadConstraints.builder()
                                .maxNestingDepth(MAX_NESTING_DEPTH)
                                .maxStringLength(DEFAULT_MAX_STRING_LENGTH)
                                .build(),
                        StreamWriteConstraints.builder()
                                .maxNestingDepth(MAX_NESTING_DEPTH)
                                .build(),
                        metadata, segmentSize);

            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // Lets a first edit run without a prior beforeCycle call.
        currentIterator = lstSource.iterator(true);

        // Error pages surviving from earlier cycles. The list stays null when there are none;
        // generate then creates it, and edit's merge has nothing to delete.
        File[] files = runDirectory.toFile()
                .listFiles(f -> f.getName().endsWith(".map") && f.getName().startsWith(EditType.ERROR.prefix));
        if (files != null && files.length > 0) {
            errorFiles = new ArrayList<>(files.length);
            Collections.addAll(errorFiles, files);
            errorFiles.sort(comparing(File::getName));
        }

        // Pages with changes but no errors, sorted by name like the error pages.
        File[] editFilesArray = this.runDirectory.toFile()
                .listFiles(f -> f.getName().endsWith(".map") && f.getName().startsWith(EditType.EDIT.prefix));
        if (editFilesArray != null && editFilesArray.length > 0) {
            editFiles = new ArrayList<>(editFilesArray.length);
            Collections.addAll(editFiles, editFilesArray);
            editFiles.sort(comparing(File::getName));
        }

        sourceCountFile = recipeRunDirectory.resolve("sources.count");
        // A missing file leaves the count at zero.
        if (Files.exists(sourceCountFile)) {
            try {
                // The file holds only the decimal count that edit writes.
                sourceFileCount = Integer.parseInt(new String(Files.readAllBytes(sourceCountFile)));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * Path of the LST the index is currently reading, or null as the index reports it.
     */
    public @Nullable Path getCurrentLst() {
        return lstSource.currentPath();
    }

    /**
     * Unpacks LST jars into lstDirectory before a source set is built over it.
     */
    public static void extract(List<File> lstJarFiles, File lstDirectory, OpenOption... options) throws IOException {
        LstJarExtractor.extract(lstJarFiles, lstDirectory, options);
    }

    @Override
    public void setRecipe(List<Recipe> recipeStack) {
        // Used here only to attribute deletions recorded by edit.
        this.recipeStack = recipeStack;
    }

    @Override
    public void beforeCycle(boolean definitelyLastCycle) {
        // Cached changesets describe the previous cycle, so they are dropped before the iterator
        // restarts.
        changesets.clear();
        reset();
    }

    /**
     * Restarts iteration at the first source and zeroes the count that the coming edit pass
     * rebuilds.
     */
    private void reset() {
        currentIterator = lstSource.iterator(true);
        sourceFileCount = 0;
    }

    @Override
    public ModerneLargeSourceSet generate(@Nullable Collection<? extends SourceFile> generated) {
        // Resets even for empty input, so the next edit always starts from the first source.
        reset();
        if (generated == null || generated.isEmpty()) {
            return this;
        }

        Timer.Sample generateSample = Timer.start();
        EditPage errorPage = new EditPage();
        EditPage editPage = new EditPage();
        // Generated pages join the stored page lists, so mergeStoredEdits at the end of the next
        // edit deletes them along with the rest of the previous cycle's pages.
        if (this.errorFiles == null) {
            this.errorFiles = new ArrayList<>();
        }
        if (this.editFiles == null) {
            this.editFiles = new ArrayList<>();
        }

        for (SourceFile s : generated) {
            // Generated files with search results go to error pages. Each is recorded as an
            // Edit.Generated carrying its path, with -1 as its index.
            boolean hasError = hasSearchResults(s);
            EditPage targetPage = hasError ? errorPage : editPage;
            targetPage.add(mapEdit(new Edit.Generated(s.getSourcePath().toString(), -1)), s);
            flushIfFull(targetPage, hasError ? errorFiles : editFiles, EditType.generatedType(hasError));
        }
        // Writes what is left under the generate prefixes; edit replays pages with these prefixes
        // before regular ones.
        writePage(errorPage, errorFiles, EditType.GENERATE_ERROR);
        writePage(editPage, editFiles, EditType.GENERATE_EDIT);
        // Persists the page records that writePage made.
        resultFileIndex.save();
        generateSample.stop(generateTimer);
        return this;
    }

    /**
     * Runs one pass of the recipe function over the loaded sources, with stored results from
     * earlier cycles taking the place of originals, and writes the new results as pages. Pending
     * stored edits are only compared with the source at hand, so they are consumed in the order
     * the index yields sources.
     */
    @Override
    public ModerneLargeSourceSet edit(UnaryOperator<SourceFile> map) {
        Timer.Sample editSample = Timer.start();
        // 3 tracks, for tracking the errors, the edits and then tracking the original sources playing to their destinations
        EditPage errorPage = new EditPage();
        EditPage editPage = new EditPage();
        // Lists for the pages this pass writes. They shadow the fields, which keep the previous
        // cycle's pages until the merge at the end.
        List<File> errorFiles = new ArrayList<>();
        List<File> editFiles = new ArrayList<>();
        Set<Path> seenBeforePaths = new HashSet<>();
        // Restored in finally, so the caller's context class loader comes back even on failure.
        ClassLoader priorClassLoader = null;
        try {
            if (classLoader != null) {
                priorClassLoader = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(classLoader);
            }

            // Split error file pages by whether they came from a generate() call or a real edit cycle.
            List<File> generatedErrorPages = new ArrayList<>();
            List<File> regularErrorPages = new ArrayList<>();
            // Pages come from resultFileIndex; only those whose names start with the generate
            // error prefix count as generated.
            for (File f : resultFileIndex.listErrorFiles()) {
                (f.getName().startsWith(EditType.GENERATE_ERROR.prefix) ? generatedErrorPages : regularErrorPages).add(f);
            }

            // Play the generated edits of the error pages from generate() calls first, then those of the regular
            // error pages. Each generated path is only played once.
            Set<String> errorGenerates = new HashSet<>();
            // Generated files are replayed before the loop because the iterator never meets them
            // as originals. A path already replayed is not added again.
            applyGeneratedEdits(map, new EditIterator(this, generatedErrorPages), errorPage, errorFiles, true, errorGenerates);
            EditIterator errorEditIterator = new EditIterator(this, regularErrorPages);
            // Keeps the first stored non-generated error edit as the pending one that the loop
            // matches against.
            Edit currentErrorEdit = applyGeneratedEdits(map, errorEditIterator, errorPage, errorFiles, true, errorGenerates);


            // Split edit file pages by whether they came from a generate() call or a real edit cycle.
            List<File> generatedEditPages = new ArrayList<>();
            List<File> regularEditPages = new ArrayList<>();
            for (File f : resultFileIndex.listEditFiles()) {
                (f.getName().startsWith(EditType.GENERATE_EDIT.prefix) ? generatedEditPages : regularEditPages).add(f);
            }

            // A separate set, so a path can be replayed once among the error pages and once among
            // the edit pages.
            Set<String> editGenerates = new HashSet<>();
            applyGeneratedEdits(map, new EditIterator(this, generatedEditPages), editPage, editFiles, false, editGenerates);
            EditIterator editIterator = new EditIterator(this, regularEditPages);
            Edit currentEdit = applyGeneratedEdits(map, editIterator, editPage, editFiles, false, editGenerates);


            outer:
            while (Objects.requireNonNull(currentIterator).hasNext()) {
                // isContinuous false means a new source set begins: the pending pages are written
                // first, so no page mixes source sets.
                boolean atSourceSetStart = currentIterator.isContinuous();

                SourceFile before;
                Timer.Sample sample = Timer.start();
                // Registering the same name and tags returns the existing timer, so per-phase
                // timings accumulate across sources.
                before = currentIterator.next();
                sample.stop(Timer.builder("moderne.lss.edit.sourcefile").
                        tag("phase", "load").
                        register(globalRegistry));
                // A null source ends the loop as if the iterator were exhausted; the merge and
                // save below still run.
                if (before == null) {
                    break;
                }

                if (!atSourceSetStart) {
                    // Not continuing the previous sources, so write out the pending pages.
                    writePage(errorPage, errorFiles, EditType.errorType(true));
                    writePage(editPage, editFiles, EditType.errorType(false));
                }

                sample = Timer.start();
                boolean allowed = true;
                if (excludedFiles != null && !excludedFiles.isEmpty()) {
                    Path p = Paths.get(".").resolve(before.getSourcePath().normalize());
                    for (String glob : excludedFiles) {
                        if (p.getFileSystem().getPathMatcher("glob:" + glob).matches(p)) {
                            allowed = false;
                            break;
                        }
                    }
                }
                // Excluded sources are neither counted nor recorded, so they leave no result.
                if (!allowed) {
                    sample.stop(Timer.builder("moderne.lss.edit.sourcefile").
                            tag("phase", "pre").
                            register(globalRegistry));
                    continue;
                }

                // Only the first source with a given path is counted and played; later ones are
                // dropped.
                if (!seenBeforePaths.add(before.getSourcePath())) {
                    // we've already played this file, so skip
                    sample.stop(Timer.builder("moderne.lss.edit.sourcefile").
                            tag("phase", "pre").
                            register(globalRegistry));
                    continue;
                }
                sourceFileCount++;

                // A pending stored edit applies when its before path equals this source's path.
                // For example, a source renamed from A.java to B.java in an earlier cycle is
                // matched when the iterator reaches A.java.
                boolean plucked = (currentEdit != null) && before.getSourcePath().toString().equals(currentEdit.getBeforePath());
                boolean pluckedError = (currentErrorEdit != null) && before.getSourcePath().toString().equals(currentErrorEdit.getBeforePath());
                sample.stop(Timer.builder("moderne.lss.edit.sourcefile").
                        tag("phase", "pre").
                        register(globalRegistry));

                sample = Timer.start();

                // prefer edit from edit files, fall back to error files, and last if not error/edit source, play the file from the source index
                SourceFile after;
                if (!plucked && !pluckedError) {
                    // no edit, so play the original file
                    after = map.apply(before);
                } else {
                    // If there is a pending edit at this location, playback the edit file
                    after = plucked ? currentEdit.getAfter() : currentErrorEdit.getAfter();
                    if (after != null) {
                        after = map.apply(after);
                    }
                }
                sample.stop(Timer.builder("moderne.lss.edit.sourcefile").
                        tag("phase", "map").
                        register(globalRegistry));
                sample = Timer.start();

                // Deletions always go to the edit page, with a null source, the loaded source's
                // group and index, and the recipe stack.
                if (after == null) {
                    // The source file has been deleted, so add a record to the edit page saying it has been deleted.
                    Edit edit = new Edit.Delete(before.getId(), before.getSourcePath().toString(), currentIterator.currentGroup(), currentIterator.currentIndex(), singletonList(recipeStack));
                    editPage.add(mapEdit(edit), null);
                    flushIfFull(editPage, editFiles, EditType.EDIT);
                } else {
                    // A source taken from an error page stays in the error track even if its new
                    // result has no search results.
                    boolean hasErrors = pluckedError || hasSearchResults(after);

                    Edit edit;
                    // Identity comparison: returning the same instance means the recipe function
                    // made no change.
                    if (after == before) {
                        // A replayed edit the recipe left alone is recorded again, because the old
                        // page files are deleted at the end of the pass.
                        if (plucked) {
                            edit = currentEdit;
                        } else {
                            if (pluckedError) {
                                edit = currentErrorEdit;
                            } else {
                                sample.stop(Timer.builder("moderne.lss.edit.sourcefile").
                                        tag("phase", "post").
                                        register(globalRegistry));
                                // the source file was checked for the existence of an error but it didn't change so we don't need to do anything more with this file
                                continue outer;
                            }
                        }
                    } else {
                        // Keeps the stored edit's before path, so a chain of renames still points
                        // at the original source.
                        String beforeSourcePath = plucked ? currentEdit.getBeforePath() :
                                pluckedError ? currentErrorEdit.getBeforePath() :
                                        before.getSourcePath().toString();

                        SourceFile changedAfter = after;
                        // Same type, same path and identical fenced print output count as
                        // invisible. Nothing is recorded, so a later cycle plays the original
                        // source again.
                        if (before.getClass() == after.getClass() && (Boolean) MetricsHelper.record("moderne.lss.invisible.change.check", timer -> Objects.equals(before.getSourcePath(), changedAfter.getSourcePath()) &&
                                printsIdentically(before, changedAfter, PrintOutputCapture.MarkerPrinter.FENCED))) {
                            // the edit was an invisible change so we don't need to encode it, but the
                            // stored edit it replaces is still consumed
                            if (plucked) {
                                currentEdit = editIterator.hasNext() ? editIterator.nextEdit() : null;
                            } else if (pluckedError) {
                                currentErrorEdit = errorEditIterator.hasNext() ? errorEditIterator.nextEdit() : null;
                            }
                            sample.stop(Timer.builder("moderne.lss.edit.sourcefile").
                                    tag("phase", "post").
                                    register(globalRegistry));
                            continue outer;
                        }
                        // record the change, noting whether it only differs from the original in its markers
                        edit = new SearchEdit(before.getId(), beforeSourcePath, after.getSourcePath().toString(),
                                (hasErrors ? errorPage : editPage).sources().size(), currentIterator.currentGroup(), currentIterator.currentIndex(),
                                (Boolean) MetricsHelper.record("moderne.lss.search.change.check", timer -> Objects.equals(before.getSourcePath(), changedAfter.getSourcePath()) &&
                                        printsIdentically(before, changedAfter, PrintOutputCapture.MarkerPrinter.SANITIZED)));
                    }

                    EditPage page = hasErrors ? errorPage : editPage;
                    page.add(mapEdit(edit), after);
                    flushIfFull(page, hasErrors ? errorFiles : editFiles, EditType.errorType(hasErrors));
                }

                // Consumes the pending edit this source used, making the next stored edit pending.
                if (plucked) {
                    currentEdit = editIterator.hasNext() ? editIterator.nextEdit() : null;
                } else if (pluckedError) {
                    currentErrorEdit = errorEditIterator.hasNext() ? errorEditIterator.nextEdit() : null;
                }
                sample.stop(Timer.builder("moderne.lss.edit.sourcefile").
                        tag("phase", "post").
                        register(globalRegistry));
            }
            // write the remaining pages and replace the edit files of the previous cycle.
            this.errorFiles = mergeStoredEdits(errorPage, errorFiles, this.errorFiles, true);
            this.editFiles = mergeStoredEdits(editPage, editFiles, this.editFiles, false);
            // Saved so a new instance over the same run directory reports this count.
            Files.write(sourceCountFile, Integer.toString(sourceFileCount).getBytes(StandardCharsets.UTF_8));
            resultFileIndex.save();
            // The pages changed, so cached changesets are stale.
            changesets.clear();
        } catch (IOException e) {
            // IOExceptions surface unchecked, after the finally block restores the class loader.
            throw new RuntimeException(e);
        } finally {
            editSample.stop(editTimer);
            if (priorClassLoader != null) {
                Thread.currentThread().setContextClassLoader(priorClassLoader);
            }
        }
        return this;
    }

    /**
     * Hook for subclasses to replace each edit created by generate and by the edit loop before it
     * is paged. Replayed generated edits are added without it.
     */
    protected Edit mapEdit(Edit edit) {
        return edit;
    }

    @Override
    public void afterCycle(boolean definitelyLastCycle) {
        // A following edit fails until beforeCycle or generate creates a new iterator.
        currentIterator = null;
        // On the last cycle the unfiltered changeset is built now and stays cached, since only
        // beforeCycle and edit clear the cache.
        if (definitelyLastCycle) {
            // computes and caches the changeset
            getChangeset();
        }
    }

    /**
     * Frees cached data of the source index and the iterator caches of every cached changeset,
     * without discarding the changesets.
     */
    public void clearCache() {
        lstSource.clearCache();
        changesets.values().forEach(ModerneChangeset::clearIteratorCache);
    }

    /**
     * Apply generated edits for a given set of source files to a given result EditPage
     *
     * @param iterator Iterator for edits to be played.
     * @param destinationPage The page that we will be adding the edits and post-edit SourceFiles to.
     * @param pageFiles The page files that written pages are added to.
     * @param isErrorFile Whether the edits to be played and source files to be parsed in have preexisting
     *                    errors.
     *
     * @return The first edit in the iterator that is not a generated edit, or null if there is none.
     */
    private @Nullable Edit applyGeneratedEdits(UnaryOperator<SourceFile> map, EditIterator iterator,
                                       EditPage destinationPage, List<File> pageFiles,
                                       boolean isErrorFile, Set<String> alreadyGenerated) {
        // Pulls edits until the first non-generated one, which the caller keeps as its pending
        // edit.
        @Nullable Edit edit = iterator.hasNext() ? iterator.nextEdit() : null;

        while (edit instanceof Edit.Generated) {
            // Set.add returns false for an after path already replayed, so duplicates across pages
            // are skipped.
            if (alreadyGenerated.add(((Edit.Generated) edit).getAfterPath())) {
                // A null result drops the generated file from this cycle.
                SourceFile after = map.apply(edit.getAfter());
                if (after != null) {
                    // The stored edit is reused unchanged, without mapEdit.
                    destinationPage.add(edit, after);
                    flushIfFull(destinationPage, pageFiles, EditType.errorType(isErrorFile));
                }
            }
            edit = iterator.hasNext() ? iterator.nextEdit() : null;
        }
        return edit;
    }

    /**
     * Finishes one track: writes the last page, then removes each previous .map page together with
     * its sibling .lst, which may be a file or a directory, and unregisters it from
     * resultFileIndex. Entries not ending in .map carry over into the new list. A failed deletion
     * throws, leaving the remaining old pages in place.
     */
    private List<File> mergeStoredEdits(EditPage page, List<File> pageFiles,
                                        @Nullable List<File> existingPageFiles, boolean isErrors) {
        writePage(page, pageFiles, EditType.errorType(isErrors));
        if (existingPageFiles != null) {
            for (File filesToDelete : existingPageFiles) {
                if (!filesToDelete.getPath().endsWith(".map" )) {
                    pageFiles.add(filesToDelete);
                } else {
                    // For x.map the sibling is x.lst.
                    File edits = filesToDelete.toPath().resolveSibling(filesToDelete.getName().replace(".map", ".lst")).toFile();
                    if (!filesToDelete.delete()) {
                        throw new RuntimeException("Unable to delete edit file " + filesToDelete);
                    }
                    if (edits.isDirectory()) {
                        deleteDirectory(edits.toPath());
                    } else if (!edits.delete()) {
                        throw new RuntimeException("Unable to delete edit file " + edits);
                    }
                    resultFileIndex.removePage(filesToDelete);
                }
            }
        }
        // Sorted by name, matching the order in which the constructor lists pages from the run
        // directory.
        pageFiles.sort(comparing(File::getName));
        return pageFiles;
    }

    /**
     * True when SearchVisitor sets the flag while walking the tree. An exception ends the walk but
     * keeps any result already found.
     */
    private boolean hasSearchResults(SourceFile after) {
        AtomicBoolean foundSearchResult = new AtomicBoolean(false);
        try {
            new SearchVisitor(this, foundSearchResult).visit(after, 0);
        } catch (Exception ignore) {
            // Searching for results is best-effort
        }
        return foundSearchResult.get();
    }

    /**
     * Quark and Remote sources count as identical without printing. Otherwise before is printed
     * with the given marker printer and PrintComparator checks after against that output. Any
     * failure counts as different, so the change is kept.
     */
    private static boolean printsIdentically(SourceFile before, SourceFile after, PrintOutputCapture.MarkerPrinter markerPrinter) {
        if (before instanceof Quark || before instanceof Remote) {
            return true;
        }
        try {
            Cursor cursor = new Cursor(null, "root");
            PrintOutputCapture<Integer> outputCapture = new PrintOutputCapture<>(0, markerPrinter);
            before.print(cursor, outputCapture);
            return PrintComparator.identical(outputCapture, after);
        } catch (Exception ignore) {
            // Comparing the print output is best-effort, and we'll assume it wasn't identical on errors
            return false;
        }
    }

    @Override
    public Changeset getChangeset() {
        // Cached under a filter with both values null.
        return getChangeset(new ChangesetFilter(null, null));
    }


    @Override
    public @Nullable SourceFile getBefore(Path sourcePath) {
        // Looks the original up in the source index, not in stored results.
        return lstSource.getBefore(sourcePath);
    }

    public Changeset getChangeset(ChangesetFilter filter) {
        // Built once per filter and reused until a cycle clears the cache. The map is
        // synchronized, so concurrent callers with an equal filter get the same instance.
        return changesets.computeIfAbsent(filter, f -> new ModerneChangeset(this, f));
    }

    private void flushIfFull(EditPage editPage, List<File> pageFiles, EditType editType) {
        // Writes once the page reaches segmentSize sources; with the default of 200, adding the
        // 200th source triggers the write.
        if (editPage.sources().size() >= segmentSize) {
            writePage(editPage, pageFiles, editType);
        }
    }

    /**
     * Writes the edits to a .map file and the sources to a .lst file under one fresh name, records
     * the page in resultFileIndex, appends the .map file to pageFiles and empties the page for
     * reuse. An empty page writes nothing.
     */
    private void writePage(EditPage page, List<File> pageFiles, EditType editType) {
        if (page.edits().isEmpty()) {
            return;
        }
        List<Edit> edits = page.edits();
        List<SourceFile> sources = page.sources();
        // The empty third argument appends nothing, so the name is the type prefix followed by the
        // next id; later passes tell page types apart by this prefix.
        String groupName = String.format("%s%s%s", editType.prefix, IdGenerator.nextId(), "");
        File editsOutput = runDirectory.resolve(groupName + ".map").toFile();
        File lstOutput = runDirectory.resolve(groupName + ".lst").toFile();

        MetricsHelper.record("moderne.lss.write.edit", timer -> {
            try {
                serializer.getMapper().writeValue(editsOutput, edits);
                serializer.write(sources, null, lstOutput);
                resultFileIndex.recordPage(editsOutput, edits.size());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });

        pageFiles.add(editsOutput);
        page.clear();
    }

    /**
     * Removes a directory-form .lst page and everything under it.
     */
    private static void deleteDirectory(Path dir) {
        try {
            // recursively delete
            Files.walkFileTree(dir, new DeleteVisitor());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * An edit recorded for a source file during a recipe run. The concrete type is written under the "@c" property.
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, property = "@c")
    public abstract static class Edit {
        /**
         * The page to which this edit belongs.
         */
        transient EditPage page;

        /**
         * Path of the source this edit started from; edit compares it with each loaded source to
         * decide whether this stored result applies.
         */
        @Nullable
        protected abstract String getBeforePath();

        protected abstract String getIdentifyingPath();

        /**
         * Stored result that the next pass replays through the recipe function; edit records a
         * null here as a deletion.
         */
        @Nullable
        protected abstract SourceFile getAfter();

        /**
         * Generic in E, so the caller's target type is not checked here.
         */
        protected abstract <E extends Edit> E withAfterIndex(Integer afterIndex);

        protected abstract boolean isInvisible();

        /**
         * Not supported unless a subclass overrides it.
         *
         * @return The index of the {@link SourceFile} within the LST itself.
         */
        protected int getLstIndex() {
            throw new UnsupportedOperationException("LST index not supported.");
        }

        /**
         * Not supported unless a subclass overrides it.
         *
         * @return the SourceFile group.
         */
        protected String getLstGroup() {
            throw new UnsupportedOperationException("LST group not supported.");
        }

        @JsonProperty("@c")
        public String getJacksonPolymorphicTypeTag() {
            return getClass().getName();
        }

        /**
         * @return This edit with its recipes that made changes mapped; by default this edit unchanged.
         */
        public Edit withMappedRecipesThatMadeChanges(UnaryOperator<Collection<List<Recipe>>> recipesThatMadeChangesMapper) {
            // The base has nothing to map, so it returns itself.
            return this;
        }

    }
}
