// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.gradle.isolated;

import org.dorlerio.ExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.gradle.GradleProjectParser;
import org.dorlerio.gradle.RewriteExtension;
import org.dorlerio.marker.Markers;
import org.dorlerio.polyglot.SourceFileStream;
import org.dorlerio.text.PlainText;
import org.dorlerio.tree.ParsingEventListener;
import org.dorlerio.tree.ParsingExecutionContextView;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPluginConvention;
import org.gradle.api.tasks.SourceSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

/**
 * Parses one Gradle project. The stand-in keeps every file of the project's source sets and its
 * build script as plain text, with a path relative to the root project directory.
 */
public class DefaultProjectParser implements GradleProjectParser {
    protected final Project project;
    protected final RewriteExtension extension;

    public DefaultProjectParser(Project project, RewriteExtension extension) {
        this.project = project;
        this.extension = extension;
    }

    /**
     * Files already in {@code alreadyParsed} are skipped, and each file parsed is added to it.
     */
    @SuppressWarnings("deprecation")
    public Stream<SourceFile> parse(Project subproject, Set<Path> alreadyParsed, ExecutionContext ctx) {
        Set<File> files = new TreeSet<>();
        JavaPluginConvention java = subproject.getConvention().findPlugin(JavaPluginConvention.class);
        if (java != null) {
            for (SourceSet sourceSet : java.getSourceSets()) {
                files.addAll(sourceSet.getAllSource().getFiles());
            }
        }
        if (subproject.getBuildFile().isFile()) {
            files.add(subproject.getBuildFile());
        }
        Path rootDir = subproject.getRootDir().toPath();
        ParsingEventListener listener = ParsingExecutionContextView.view(ctx).getParsingListener();
        Stream<SourceFile> parsed = files.stream()
                .map(File::toPath)
                .filter(alreadyParsed::add)
                .map(path -> {
                    Parser.Input input = new Parser.Input(rootDir.relativize(path));
                    listener.startedParsing(input);
                    try {
                        SourceFile sourceFile = new PlainText(Tree.randomId(), input.getPath(), Markers.EMPTY,
                                new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
                        listener.parsed(input, sourceFile);
                        return sourceFile;
                    } catch (IOException e) {
                        ctx.getOnError().accept(e);
                        return null;
                    }
                })
                .filter(Objects::nonNull);
        return Stream.concat(parsed, Stream.of(0).flatMap(i -> parseNonProjectResources(subproject, alreadyParsed, ctx).stream()));
    }

    /**
     * Files of the project outside its source sets. The stand-in parses none.
     */
    protected SourceFileStream parseNonProjectResources(Project subproject, Set<Path> alreadyParsed, ExecutionContext ctx) {
        return SourceFileStream.build("", count -> {
        });
    }

    /**
     * Parsers here hold no caches or threads between projects, so there is nothing to release.
     */
    public void shutdownRewrite() {
    }
}
