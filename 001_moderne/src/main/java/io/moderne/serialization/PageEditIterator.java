/*
 * Iterates edits stored as file pairs. Each .map file holds a JSON list of edits, and its sibling
 * .lst file holds source files; together they form an EditPage. Pages load lazily one at a time. A
 * page predicate decides whether a loaded page is used, and an edit predicate decides whether each
 * of its edits is returned. hasNext looks ahead and holds the found edit until takeNextEdit or
 * next hands it out, so repeated hasNext calls do not skip edits.
 */
package io.moderne.serialization;

import io.micrometer.core.instrument.Timer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiPredicate;

import org.apache.commons.compress.compressors.CompressorException;
import org.dorlerio.SourceFile;
import org.dorlerio.internal.lang.Nullable;

final class PageEditIterator implements Iterator<ModerneLargeSourceSet.Edit> {
    private final Iterator<File> fileIterator;
    private ModerneLargeSourceSet sourceSet;
    private final BiPredicate<Integer, EditPage> pageFilter;
    private final BiPredicate<Integer, ModerneLargeSourceSet.Edit> editFilter;
    /**
     * Index of the most recently loaded page, counting pages the filter rejected. It starts at -1
     * so the first page is 0. EditChangeset reads it directly to record match positions.
     */
    int pageIndex;
    private @Nullable Iterator<ModerneLargeSourceSet.Edit> editIterator;
    /**
     * Position within the current page, reset on each load. It counts rejected edits too, so the
     * edit predicate sees in-page positions.
     */
    private int editIndex;
    private @Nullable EditPage currentPage;
    private @Nullable ModerneLargeSourceSet.Edit nextEdit;

    PageEditIterator(final @Nullable ModerneLargeSourceSet sourceSet, List<File> mapFiles) {
        this(sourceSet, mapFiles, (i, p) -> true, (i, p) -> true);
    }

    PageEditIterator(final @Nullable ModerneLargeSourceSet sourceSet, List<File> mapFiles,
                     BiPredicate<Integer, EditPage> pageFilter,
                     BiPredicate<Integer, ModerneLargeSourceSet.Edit> editFilter) {
        this.sourceSet = sourceSet;
        this.pageIndex = -1;
        // A null file list gives an iterator with no edits.
        this.fileIterator = mapFiles == null ? Collections.emptyIterator() : mapFiles.iterator();
        this.pageFilter = pageFilter;
        this.editFilter = editFilter;
    }

    @Override
    public final boolean hasNext() {
        findNextEdit();
        return this.nextEdit != null;
    }

    @Override
    public final ModerneLargeSourceSet.Edit next() {
        return this.takeNextEdit();
    }

    public final ModerneLargeSourceSet.Edit takeNextEdit() {
        this.findNextEdit();
        if (this.nextEdit == null) {
            // Unlike the usual iterator contract, running out raises IndexOutOfBoundsException
            // rather than NoSuchElementException.
            throw new IndexOutOfBoundsException("No more edits available");
        }
        ModerneLargeSourceSet.Edit result = this.nextEdit;
        this.nextEdit = null;
        return result;
    }

    private void findNextEdit() {
        if (this.nextEdit != null) {
            return;
        }
        advancePage();

        if (this.currentPage == null || this.editIterator == null) {
            return;
        }

        while (this.editIterator.hasNext()) {
            ModerneLargeSourceSet.Edit e = this.editIterator.next();
            // Each edit is linked to its page before the filter sees it.
            e.page = this.currentPage;
            if (this.editFilter.test(this.editIndex++, e)) {
                this.nextEdit = e;
                return;
            }
        }
        // No edit on this page passed, so the search goes on in the next pages.
        findNextEdit();
    }

    private void advancePage() {
        // Stays on the current page while it still has unread edits.
        if (this.currentPage != null && this.editIterator != null && this.editIterator.hasNext()) {
            return;
        }
        while (fileIterator.hasNext()) {
            File mapFile = fileIterator.next();
            // A file named p7.map pairs with p7.lst in the same directory.
            File lstFile = mapFile.toPath().resolveSibling(mapFile.getName().replace(".map", ".lst")).toFile();
            try (FileInputStream fis = new FileInputStream(lstFile)) {
                Timer.Sample sample = Timer.start();
                // Both files are read in full before the page predicate runs, so a rejected page
                // still costs a full load. The read time is recorded in loadEditPageTimer.
                List<ModerneLargeSourceSet.Edit> storedEdits = this.sourceSet.serializer.getMapper().readValue(mapFile, new EditListTypeReference());
                List<SourceFile> sourceFiles = this.sourceSet.serializer.read(fis);
                sample.stop(ModerneLargeSourceSet.loadEditPageTimer);
                this.currentPage = new EditPage(storedEdits, sourceFiles);

                this.editIterator = currentPage.getEdits().iterator();
                this.editIndex = 0;
                // pageIndex rises for every loaded page, accepted or not, so it matches the file's
                // position in mapFiles.
                if (this.pageFilter.test(++this.pageIndex, currentPage)) {
                    return;
                }
            } catch (IOException | CompressorException e) {
                throw new RuntimeException(e);
            }
        }
        // Both fields set to null tell findNextEdit that no pages remain.
        this.currentPage = null;
        this.editIterator = null;
    }

}
