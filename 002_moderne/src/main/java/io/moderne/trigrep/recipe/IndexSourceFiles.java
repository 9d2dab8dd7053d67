/*
 * Indexes source files for trigram code search in two phases. The scanner visits each source file
 * and records its path and UTF-8 text in a shared Accumulator. For Java compilation units it also
 * records class, method and field symbols. After scanning, generate reads the accumulator, writes
 * one Document per file through an IndexWriter into the index directory, and returns no new source
 * files. The sections list collected for Java files is never filled, so it always stays empty.
 */
package io.moderne.trigrep.recipe;

import io.moderne.trigrep.Document;
import io.moderne.trigrep.DocumentSection;
import io.moderne.trigrep.IndexOptions;
import io.moderne.trigrep.IndexWriter;
import io.moderne.trigrep.Repository;
import io.moderne.trigrep.Symbol;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.dorlerio.Cursor;
import org.dorlerio.ExecutionContext;
import org.dorlerio.Option;
import org.dorlerio.ScanningRecipe;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.TreeVisitor;
import org.dorlerio.internal.lang.Nullable;
import org.dorlerio.java.JavaIsoVisitor;
import org.dorlerio.java.tree.J;
import org.dorlerio.text.PlainText;

/**
 * Index source files with Zoekt for code search.
 * <p>
 * This recipe produces Zoekt trigram index files for all parsed source files
 * and writes .zoekt files to disk for later querying.
 */
public class IndexSourceFiles extends ScanningRecipe<IndexSourceFiles.Accumulator> {

    /**
     * generate creates this directory, along with any missing parents, before it writes the index.
     */
    @Option(displayName = "Index output directory",
            description = "The directory where .zoekt index files will be written.",
            example = "/path/to/index")
    private final String indexDirectory;

    /**
     * When this is null, generate names the repository "indexed-sources".
     */
    @Option(displayName = "Repository name",
            description = "The name of the repository being indexed.",
            example = "my-project")
    @Nullable
    private final String repositoryName;

    public IndexSourceFiles(String indexDirectory, @Nullable String repositoryName) {
        this.indexDirectory = indexDirectory;
        this.repositoryName = repositoryName;
    }

    @Override
    public String getDisplayName() {
        return "Index source files with Zoekt";
    }

    @Override
    public String getDescription() {
        return "Produces Zoekt trigram index files for code search.";
    }

    /**
     * Holds the state shared between the scan phase and generate. The list is synchronized and the
     * counter atomic, so each add from concurrent scanner calls is recorded; the count always
     * equals the number of add calls.
     */
    public static class Accumulator {
        private final List<FileData> files = Collections.synchronizedList(new ArrayList<>());
        private final AtomicInteger fileCount = new AtomicInteger(0);

        /**
         * Null sections and symbols mark a file with no symbols, so generate indexes it as a
         * simple document.
         */
        public void addFile(String path, byte[] content) {
            files.add(new FileData(path, content, null, null));
            fileCount.incrementAndGet();
        }

        public void addJavaFile(String path, byte[] content,
                                 List<DocumentSection> sections, List<Symbol> symbols) {
            files.add(new FileData(path, content, sections, symbols));
            fileCount.incrementAndGet();
        }

        /**
         * Returns the live synchronized list rather than a snapshot; generate iterates it after
         * scanning has finished.
         */
        public List<FileData> getFiles() {
            return files;
        }

        public int getFileCount() {
            return fileCount.get();
        }
    }

    @Getter
    @AllArgsConstructor
    public static final class FileData {
        private final String path;
        private final byte[] content;
        private final List<DocumentSection> sections;
        private final List<Symbol> symbols;
    }

    @Override
    public Accumulator getInitialValue(ExecutionContext ctx) {
        return new Accumulator();
    }

    @Override
    public TreeVisitor<?, ExecutionContext> getScanner(Accumulator acc) {
        // Collects data only and returns every tree unchanged. Trees that are not SourceFiles, or
        // are null, are skipped.
        return new TreeVisitor<Tree, ExecutionContext>() {
            @Override
            @Nullable
            public Tree visit(@Nullable Tree tree, ExecutionContext ctx) {
                if (tree instanceof SourceFile) {
                    SourceFile sourceFile = (SourceFile) tree;
                    String path = sourceFile.getSourcePath().toString();

                    if (sourceFile instanceof J.CompilationUnit) {
                        J.CompilationUnit cu = (J.CompilationUnit) sourceFile;
                        // printAll renders the whole compilation unit back to source text, so the
                        // indexed bytes are the printed Java source.
                        byte[] content = cu.printAll().getBytes(StandardCharsets.UTF_8);

                        List<DocumentSection> sections = new ArrayList<>();
                        List<Symbol> symbols = new ArrayList<>();

                        // Walk the AST to extract symbols
                        extractSymbols(cu, sections, symbols);

                        // sections is still empty here, because extractSymbols adds only to
                        // symbols.
                        acc.addJavaFile(path, content, sections, symbols);
                    } else if (sourceFile instanceof PlainText) {
                        PlainText pt = (PlainText) sourceFile;
                        byte[] content = pt.getText().getBytes(StandardCharsets.UTF_8);
                        // PlainText is read through getText instead of being printed.
                        acc.addFile(path, content);
                    } else {
                        // Other file types - index content without symbols
                        byte[] content = sourceFile.printAll().getBytes(StandardCharsets.UTF_8);
                        acc.addFile(path, content);
                    }
                }
                return tree;
            }
        };
    }

    /**
     * Fills symbols in visit order. Each symbol is added before super visits its children, so a
     * class comes before its methods and fields, and an outer class before its nested classes. The
     * sections parameter is accepted but never written.
     */
    private void extractSymbols(J.CompilationUnit cu, List<DocumentSection> sections, List<Symbol> symbols) {
        // Simple symbol extraction for classes, methods, and fields
        new JavaIsoVisitor<List<Symbol>>() {
            @Override
            public J.ClassDeclaration visitClassDeclaration(J.ClassDeclaration classDecl, List<Symbol> syms) {
                String name = classDecl.getSimpleName();
                // The kind is the enum constant name in lower case; for example, an interface
                // yields "interface".
                String kind = classDecl.getKind().name().toLowerCase();
                syms.add(Symbol.of(name, kind, "", ""));
                return super.visitClassDeclaration(classDecl, syms);
            }

            @Override
            public J.MethodDeclaration visitMethodDeclaration(J.MethodDeclaration method, List<Symbol> syms) {
                String name = method.getSimpleName();
                // Find parent class by traversing up the cursor
                String parentName = null;
                String parentKind = null;
                // Walks up from the method to the nearest enclosing ClassDeclaration. If none is
                // found, the parent name and kind are recorded as empty strings instead of null.
                Cursor parent = getCursor().getParent();
                while (parent != null) {
                    if (parent.getValue() instanceof J.ClassDeclaration) {
                        J.ClassDeclaration cd = parent.getValue();
                        parentName = cd.getSimpleName();
                        parentKind = cd.getKind().name().toLowerCase();
                        break;
                    }
                    parent = parent.getParent();
                }
                syms.add(Symbol.of(name, "method", parentName != null ? parentName : "", parentKind != null ? parentKind : ""));
                return super.visitMethodDeclaration(method, syms);
            }

            @Override
            public J.VariableDeclarations.NamedVariable visitVariable(J.VariableDeclarations.NamedVariable variable, List<Symbol> syms) {
                // Only variables whose declarations sit directly in a class body are recorded as
                // fields: skipping padding, the enclosing trees are the declarations, the body
                // block and the class declaration. Locals and parameters add no symbol.
                List<Object> trees = new ArrayList<>(3);
                // Cursors whose values are not J trees, such as padding or containers, are
                // skipped. For a local variable in a method body, the three trees are the
                // declarations, the method's Block and the MethodDeclaration, so the third check
                // fails and no symbol is added.
                for (Cursor parent = getCursor().getParent(); parent != null && trees.size() < 3; parent = parent.getParent()) {
                    if (parent.getValue() instanceof J) {
                        trees.add(parent.getValue());
                    }
                }
                if (trees.size() == 3 && trees.get(1) instanceof J.Block &&
                    trees.get(2) instanceof J.ClassDeclaration) {
                    J.ClassDeclaration cd = (J.ClassDeclaration) trees.get(2);
                    String name = variable.getSimpleName();
                    syms.add(Symbol.of(name, "field", cd.getSimpleName(), cd.getKind().name().toLowerCase()));
                }
                // super is still called so that variables nested in initializers are visited as
                // well.
                return super.visitVariable(variable, syms);
            }
        }.visit(cu, symbols);
    }

    @Override
    public Collection<? extends SourceFile> generate(Accumulator acc, ExecutionContext ctx) {
        // Runs once, after every file has been scanned, and consumes everything the accumulator
        // collected.
        try {
            Path indexPath = Paths.get(indexDirectory);
            Files.createDirectories(indexPath);

            String repoName = repositoryName != null ? repositoryName : "indexed-sources";
            Repository repo = Repository.of(repoName);

            // try-with-resources closes the writer even when an add throws partway through the
            // file list.
            try (IndexWriter writer = new IndexWriter(indexPath, repo, IndexOptions.defaults())) {
                for (FileData file : acc.getFiles()) {
                    Document doc;
                    // Only files added through addJavaFile can carry symbols. A Java file with no
                    // classes, methods or fields has an empty list and falls through to the simple
                    // form, which has no language or symbols.
                    if (file.getSymbols() != null && !file.getSymbols().isEmpty()) {
                        // Use full document with symbols
                        doc = new Document(
                                file.getPath(),
                                file.getContent(),
                                Collections.emptyList(),
                                null,
                                detectLanguage(file.getPath()),
                                file.getSections() != null ? file.getSections() : Collections.emptyList(),
                                file.getSymbols()
                        );
                    } else {
                        // Simple document
                        doc = Document.of(file.getPath(), file.getContent());
                    }
                    writer.add(doc);
                }
            }

            // This recipe produces no source files, just index files on disk
            return Collections.emptyList();
        } catch (IOException e) {
            // generate cannot throw checked exceptions. Failures from createDirectories or from
            // the writer are rethrown unchecked, with the cause kept.
            throw new UncheckedIOException("Failed to write index", e);
        }
    }

    /**
     * Maps a file suffix to a language label. The match is case-sensitive and checked in order, so
     * "Foo.JAVA" or a path with no known suffix returns null, and that null is passed to the
     * Document unchanged.
     */
    private String detectLanguage(String path) {
        if (path.endsWith(".java")) return "Java";
        if (path.endsWith(".kt") || path.endsWith(".kts")) return "Kotlin";
        if (path.endsWith(".groovy")) return "Groovy";
        if (path.endsWith(".scala")) return "Scala";
        if (path.endsWith(".xml")) return "XML";
        if (path.endsWith(".yaml") || path.endsWith(".yml")) return "YAML";
        if (path.endsWith(".json")) return "JSON";
        if (path.endsWith(".properties")) return "Properties";
        if (path.endsWith(".md")) return "Markdown";
        return null;
    }
}
