/*
 * Presents the stored errors and edits of a source set as one paged list of Results, with errors
 * first and other edits after. Without a filter, sizes come from file counts times segment size,
 * and positions map straight to page and offset. With an errors-only flag or a search term, the
 * constructor scans every stored edit once through PageEditIterator and keeps the {page, edit}
 * coordinates of matches. getPage turns either form into predicates for a filtered
 * PageEditIterator, then pairs each edit with its before-state source file by walking the LST
 * pages.
 */
package io.moderne.serialization;

import io.moderne.serialization.reader.SourceFileIterator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiPredicate;

import org.dorlerio.Changeset;
import org.dorlerio.Result;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;

import static java.util.Objects.requireNonNull;

/**
 * A set of changes read from a {@link ModerneLargeSourceSet}, narrowed by the {@link ChangesetFilter} criteria.
 * Provides methods for paginating through the errors and edits.
 */
public final class EditChangeset implements Changeset {

    private ModerneLargeSourceSet sourceSet;
    private final int errorCount;
    private final int totalSize;
    /**
     * Lazily filled by invisibleSize; null means the edits have not been counted yet.
     */
    private @Nullable Integer invisibleCount;
    /**
     * Each entry is {pageIndex, editIndex} of an error edit that passed the filter, in reading
     * order; null when no filter is active.
     */
    private final @Nullable List<int @Nullable []> errorMatches;
    private final @Nullable List<int @Nullable []> nonErrorMatches;
    /**
     * The first sourceSet.prefetch results, read once at construction; null when prefetch is zero
     * or less.
     */
    private final @Nullable List<Result> cachedPage;

    public EditChangeset(final ModerneLargeSourceSet sourceSet, ChangesetFilter filter) {
        this.sourceSet = sourceSet;

        // A search term or errors-only flag can only be applied by reading each edit, so sizes
        // come from the match lists rather than from file counts.
        if (Boolean.TRUE.equals(filter.getErrorsOnly()) || filter.getSearchTerm() != null) {
            nonErrorMatches = new ArrayList<>();
            errorMatches = new ArrayList<>();

            collectMatches(errorMatches, sourceSet.errorFiles, filter, true);
            collectMatches(nonErrorMatches, sourceSet.editFiles, filter, false);

            this.errorCount = errorMatches.size();
            this.totalSize = errorCount + nonErrorMatches.size();
        } else {
            nonErrorMatches = null;
            errorMatches = null;

            // Every segment but the last counts as full. Example: 3 error files, segmentSize 100
            // and a last fragment of 40 give (3-1)*100+40 = 240.
            this.errorCount = sourceSet.errorFiles == null || sourceSet.errorFiles.isEmpty() ? 0 : ((sourceSet.errorFiles.size() - 1) * sourceSet.segmentSize) + ModerneLargeSourceSet.lastErrorFragmentSize(sourceSet);
            this.totalSize = this.errorCount +  (sourceSet.editFiles == null || sourceSet.editFiles.isEmpty() ? 0 : ((sourceSet.editFiles.size() - 1) * sourceSet.segmentSize) + ModerneLargeSourceSet.lastEditFragmentSize(sourceSet));
        }

        // cachedPage is still null during this call, so the first page is read from disk.
        this.cachedPage = sourceSet.prefetch > 0 ? getPage(0, sourceSet.prefetch) : null;
    }

    /**
     * Appends the coordinates of matching edits in iteration order. editIndex counts every edit
     * seen across all files, while the page number comes from the iterator.
     */
    private void collectMatches(List<int @Nullable []> editFilterMatches, @Nullable List<File> mapFiles, ChangesetFilter filter, boolean isError) {
        PageEditIterator iterator = new PageEditIterator(this.sourceSet, mapFiles);

        if (iterator.hasNext()) {
            ModerneLargeSourceSet.Edit next;
            int editIndex = 0;
            while (iterator.hasNext()) {
                next = iterator.takeNextEdit();
                // With a search term, an update matches on its before or after path, a delete on
                // its before path, and a generated edit on its after path. Paths are lowercased,
                // but the term is used as given. Without a term, errors-only keeps just error
                // edits; otherwise every edit matches.
                if (filter.getSearchTerm() != null ?
                        next instanceof UpdateEdit ?
                                (requireNonNull(((UpdateEdit) next).getBeforePath()).toLowerCase().contains(filter.getSearchTerm())
                                        || ((UpdateEdit) next).getAfterPath().toLowerCase().contains(filter.getSearchTerm()))
                                : next instanceof DeleteEdit ?
                                requireNonNull(((DeleteEdit) next).getBeforePath()).toLowerCase().contains(filter.getSearchTerm())
                                : next instanceof GeneratedEdit ? ((GeneratedEdit) next).getAfterPath().toLowerCase().contains(filter.getSearchTerm())
                                : false
                        : !Boolean.TRUE.equals(filter.getErrorsOnly()) || isError) {
                    editFilterMatches.add(new int[]{iterator.pageIndex, editIndex});
                }
                editIndex++;
            }
        }
    }

    /**
     * Number of errors plus other edits in the overall changeset.
     */
    public final int size() {
        return this.totalSize;
    }

    /**
     * This is a more expensive method to calculate because it actually needs to read
     * every stored edit file and count invisible edits (if not already done).
     *
     * @return A count of invisible edits that exist in the change set.
     */
    public final int invisibleSize() {
        // The count is computed once and reused. Reading a file can fail, and that IOException is
        // rethrown unchecked.
        if (this.invisibleCount == null) {
            this.invisibleCount = 0;
            try {
                countInvisible(this.sourceSet.errorFiles);
                countInvisible(this.sourceSet.editFiles);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return this.invisibleCount;
    }

    private void countInvisible(@Nullable List<File> mapFiles) throws IOException {
        if (mapFiles == null) {
            return;
        }
        for (File file : mapFiles) {
            // Only the .map edit lists are read here; the paired .lst source files are not loaded.
            List<ModerneLargeSourceSet.Edit> edits = this.sourceSet.serializer.getMapper().readValue(file, new EditListTypeReference());
            for (ModerneLargeSourceSet.Edit edit : edits) {
                if (edit.isInvisible()) {
                    if (this.invisibleCount == null) {
                        this.invisibleCount = 0;
                    }
                    this.invisibleCount++;
                }
            }
        }
    }

    /**
     * Get a page of results beginning at {@code start} up to {@code pageSize} items.
     */

    public final List<Result> getPage(int start, int pageSize) {
        // The cache answers only when it holds more items than start + pageSize. With 50 cached,
        // getPage(0, 20) is served from memory, but getPage(40, 20) reads from disk.
        if (this.cachedPage != null && this.cachedPage.size() > start + pageSize) {
            return cachedPage.subList(start, Math.min(cachedPage.size(), start + pageSize));
        }

        List<Result> page = new ArrayList<>(pageSize);
        fillPage(page, this.sourceSet.errorFiles, this.errorMatches, start, pageSize);
        // Edits follow the errors, so their offset is start minus errorCount, clamped at 0. With
        // errorCount 30, start 25 and pageSize 10, errors 25 to 29 fill the page first, then edits
        // from 0 fill the rest.
        fillPage(page, this.sourceSet.editFiles, this.nonErrorMatches, Math.max(0, start - this.errorCount), pageSize);

        return page;
    }

    /**
     * Appends at most pageSize minus the current page size results taken from mapFiles. An empty
     * match list adds nothing.
     */
    private void fillPage(List<Result> page, @Nullable List<File> mapFiles, @Nullable List<int @Nullable []> editFilterMatches, int start, int pageSize) {
        if (mapFiles == null || pageSize == 0) {
            return;
        }
        AtomicInteger index;
        BiPredicate<Integer, EditPage> pf;
        BiPredicate<Integer, ModerneLargeSourceSet.Edit> ef;
        if (editFilterMatches == null) {
            // Unfiltered, pages before start/segmentSize are rejected, and the first accepted page
            // drops its first start%segmentSize edits. With start 250 and segmentSize 100, reading
            // begins at page 2 after skipping 50 edits.
            index = new AtomicInteger(start % this.sourceSet.segmentSize);
            pf = (pi, p) -> pi >= start / this.sourceSet.segmentSize;
            // getAndDecrement returns the old value, so edits pass once the counter has reached
            // zero. It keeps falling below zero, so every later edit passes too.
            ef = (ei, e) -> index.getAndDecrement() <= 0;
        } else if (editFilterMatches.isEmpty()) {
            return;
        } else {
            index = new AtomicInteger(start);
            // A page is accepted only if it is the page of the match at the current index.
            pf = (pi, p) -> editFilterMatches.size() > index.get() && pi == editFilterMatches.get(index.get())[0];
            // The trailing incrementAndGet moves on to the next match each time an edit is
            // accepted; its comparison with zero holds for any reachable index.
            ef = (ei, e) -> editFilterMatches.size() > index.get() && ei == editFilterMatches.get(index.get())[1] && index.incrementAndGet() >= 0;
        }

        PageEditIterator iterator = new PageEditIterator(this.sourceSet, mapFiles, pf, ef);

        if (!iterator.hasNext()) {
            return;
        }

        ModerneLargeSourceSet.Edit next = iterator.takeNextEdit();
        // Generated edits have no before state, so a leading run of them becomes Results with only
        // an after file and needs no LST lookup.
        while (next instanceof GeneratedEdit && page.size() < pageSize) {
            page.add(new Result(null, requireNonNull(next.getAfter())));
            if (!iterator.hasNext()) {
                return;
            }
            next = iterator.takeNextEdit();
        }
        if (page.size() == pageSize) {
            return;
        }

        SourceFileIterator lstIterator = this.sourceSet.lstPages.iterator(false);
        SourceFile lstSourceFile;
        // LST source files are walked in stored order. An edit is matched by LST index, group key
        // and before path together.
        while (lstIterator.hasNext() && (lstSourceFile = lstIterator.nextFile()) != null) {
            int lstIndex = lstIterator.getCurrentIndex();
            String lstGroup = lstIterator.getCurrentKey();
            if (next.getLstIndex() == lstIndex && next.getLstGroup().equals(lstGroup) && lstSourceFile.getSourcePath().toString().equals(next.getBeforePath())) {
                Result result;
                if (next instanceof DeleteEdit) {
                    result = new Result(lstSourceFile, null, ((DeleteEdit) next).getRecipesThatMadeChanges());
                } else {
                    result = new Result(lstSourceFile, requireNonNull(next.getAfter()));
                }
                page.add(result);
                if (page.size() >= pageSize) {
                    break;
                }
                // Once the edit iterator runs out, the page stays short of pageSize.
                next = iterator.hasNext() ? iterator.takeNextEdit() : null;
                if (next == null) {
                    break;
                }
                // When the next edit lies in another index or group, the LST iterator is told to
                // skip the current one rather than read on through it.
                if (next.getLstIndex() != lstIndex) {
                    lstIterator.skipCurrentIndex();
                }
                if (!next.getLstGroup().equals(lstGroup)) {
                    lstIterator.skipCurrentKey();
                }
            }
        }
    }
}
