/*
 * Checks the LST directory layer end to end: writing through the Gradle plugin or TreeSerializer
 * and reading back through LstMetadata and V2LstStore. The open and grouped helpers build a store
 * the way its callers do, from .lst and .styles files grouped by directory, with a path filter and
 * a cache size. The cache size decides how many partitions are loaded at once and how many stay
 * pending until an iterator reaches them. Other tests check that the format version is detected
 * from directory contents and that manifest compatibility entries are compared with the serializer
 * version. Further tests cover styles being attached per language, several iterators sharing one
 * cache, and filtered partitions keeping their original index.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.core.StreamReadConstraints;
import com.fasterxml.jackson.core.StreamWriteConstraints;
import io.moderne.gradle.ModerneLstTask;
import io.moderne.gradle.ModernePlugin;
import io.moderne.serialization.jackson.LstIterator;
import io.moderne.serialization.jackson.V2LstStore;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.java.tree.J;
import org.dorlerio.marker.Markers;
import org.dorlerio.marker.OutdatedSerializer;
import org.dorlerio.style.NamedStyles;
import org.dorlerio.text.PlainText;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class LstDirectoryTest {
    @TempDir
    Path dir;

    @Test
    void storeReadsBackWhatThePluginWrote() throws IOException {
        Map<String, String> texts = Map.of("src/main/java/A.java", "class A {}\n",
                "src/main/resources/a\"b,c.txt", "a=b\n", "app/src/main/java/C.java", "class C {}\n");
        for (Map.Entry<String, String> text : texts.entrySet()) {
            Files.createDirectories(dir.resolve(text.getKey()).getParent());
            Files.writeString(dir.resolve(text.getKey()), text.getValue());
        }
        Project root = ProjectBuilder.builder().withProjectDir(dir.toFile()).build();
        Project app = ProjectBuilder.builder().withName("app").withParent(root).withProjectDir(dir.resolve("app").toFile()).build();
        Path out = dir.resolve("out");
        // The output directory is absolute, so both projects write under the same out directory
        // rather than under their own project directories.
        root.getExtensions().getExtraProperties().set("moderne.lstOutputDirectory", out.toString());
        root.getExtensions().getExtraProperties().set("moderne.repositoryRoot", dir.toString());
        root.getPluginManager().apply("java");
        app.getPluginManager().apply("java");
        root.getPluginManager().apply(ModernePlugin.class);
        for (Project p : List.of(root, app)) {
            ((ModerneLstTask) p.getTasks().getByName("moderneLst")).run();
        }

        LstMetadata metadata = LstMetadata.loadFromDirectory(out);
        assertEquals(LstFormatVersion.V2, metadata.getFormatVersion());
        // room for the root project's partition only: the app's is read when the iterator gets there
        V2LstStore store = open(out, metadata, 2);
        Set<String> listed = new HashSet<>();
        for (LstIterator it = store.iterator(false); it.hasNext(); ) {
            SourceFile sf = (SourceFile) it.next();
            // The iterator can yield null, so only non-null items count as listed files.
            if (sf != null) {
                listed.add(sf.getSourcePath().toString());
            }
        }
        // The listed paths must match both the manifest's first column and the original keys, so
        // each file appears once under its repository-relative path, app/ prefix included.
        assertEquals(manifestPaths(out), listed);
        assertEquals(texts.keySet(), listed);
        for (String path : texts.keySet()) {
            // Looking a file up by path must return the same text that was written to disk.
            assertEquals(texts.get(path), ((PlainText) Objects.requireNonNull(store.findSourceFile(Paths.get(path)))).getText());
            assertTrue(metadata.checkCompatibility(Paths.get(path)).isEmpty());
        }
        assertEquals("org.dorlerio.java.Autodetect", TreeSerializer.builder().build()
                .readStyles(out.resolve("org.dorlerio.java.Autodetect.styles")).getName());
    }

    @Test
    void detectedStylesGoToTheirLanguageAndConfiguredStylesToEveryFile() throws IOException {
        TreeSerializer serializer = TreeSerializer.builder().build();
        // writes the detected Java, Kotlin and XML styles beside the LST
        serializer.write(Stream.of(new J.CompilationUnit(Tree.randomId(), Paths.get("A.java"), Markers.EMPTY),
                text("a.txt")), dir);
        // Writes one configured style set into the same directory, next to the detected ones.
        serializer.writeStyles(new NamedStyles(Tree.randomId(), "com.example.Team", "Team", "configured"), dir);
        Map<String, List<String>> styles = new HashMap<>();
        // Cache size 10 is larger than the number of partitions, so everything is loaded up front.
        for (LstIterator it = open(dir, LstMetadata.defaults(), 10).iterator(true); it.hasNext(); ) {
            SourceFile sf = (SourceFile) Objects.requireNonNull(it.next());
            styles.put(sf.getSourcePath().toString(), sf.getMarkers().getMarkers().stream()
                    .filter(NamedStyles.class::isInstance).map(m -> ((NamedStyles) m).getName()).toList());
        }
        // List order matters: on A.java the detected Java style comes before the configured one,
        // while a.txt gets only the configured style.
        assertEquals(Map.of("A.java", List.of("org.dorlerio.java.Autodetect", "com.example.Team"),
                "a.txt", List.of("com.example.Team")), styles);
    }

    @Test
    void formatIsV3OnlyWithMetaBinOrAnLst3Header() throws IOException {
        // A plain TreeSerializer write yields the V2 layout; the next two directories each switch
        // to V3 by one sign alone.
        TreeSerializer.builder().build().write(Stream.of(text("a.txt")), dir);
        assertEquals(LstFormatVersion.V2, LstMetadata.loadFromDirectory(dir).getFormatVersion());
        Path header = Files.createDirectories(dir.resolve("header"));
        Files.writeString(header.resolve("x.lst"), "LST3...");
        assertEquals(LstFormatVersion.V3, LstMetadata.loadFromDirectory(header).getFormatVersion());
        Path meta = Files.createDirectories(dir.resolve("meta"));
        // The meta.bin file is created empty, so its mere presence decides V3, not its content.
        Files.createFile(meta.resolve("meta.bin"));
        assertEquals(LstFormatVersion.V3, LstMetadata.loadFromDirectory(meta).getFormatVersion());
    }

    @Test
    void compatibilityEntryAboveTheSerializerVersionGivesOutdatedSerializer() throws IOException {
        // The manifest has an id,path,compatibility header; the second path is quoted because it
        // contains a comma, and its required version 1.5 is below the serializer version set
        // later.
        Files.writeString(dir.resolve("manifest.csv"), "id,path,compatibility\n1,new.txt,3.0.0\n2,\"old, too.txt\",1.5\n");
        assertTrue(LstMetadata.loadFromDirectory(dir).checkCompatibility(Paths.get("new.txt")).isEmpty(),
                "no serializer version known");
        // Once scm.properties gives 2.1.0, new.txt's required 3.0.0 is newer and yields an
        // OutdatedSerializer holding both versions.
        Files.writeString(dir.resolve("scm.properties"), "serializerVersion=2.1.0\n");
        LstMetadata metadata = LstMetadata.loadFromDirectory(dir);
        OutdatedSerializer outdated = metadata.checkCompatibility(Paths.get("new.txt")).orElseThrow();
        assertEquals(List.of("3.0.0", "2.1.0"), List.of(outdated.getRequiredVersion(), outdated.getSerializerVersion()));
        assertTrue(metadata.checkCompatibility(Paths.get("old, too.txt")).isEmpty());
        // Files missing from the manifest, and metadata from defaults, report no incompatibility.
        assertTrue(metadata.checkCompatibility(Paths.get("unlisted.txt")).isEmpty());
        assertTrue(LstMetadata.defaults().checkCompatibility(Paths.get("new.txt")).isEmpty());
    }

    @Test
    void aSecondIteratorKeepsTheCachedFilesTheFirstFinished() throws IOException {
        // Segment size 1 puts each of the three files in its own .lst partition.
        TreeSerializer.builder().segmentSize(1).build().write(Stream.of(text("a.txt"), text("b.txt"), text("c.txt")), dir);
        // two partitions cached, the third pending
        V2LstStore store = open(dir, LstMetadata.defaults(), 2);
        LstIterator second = store.iterator(false);
        // The second iterator takes one item before the first iterator runs to the end, so the
        // cache is shared and changes under the second one.
        List<String> seen = new ArrayList<>(List.of(((SourceFile) second.next()).getSourcePath().toString()));
        for (LstIterator first = store.iterator(false); first.hasNext(); ) {
            first.next();
        }
        while (second.hasNext()) {
            seen.add(((SourceFile) second.next()).getSourcePath().toString());
        }
        // Sorted because only which files are seen once is asserted, not their order; a duplicate
        // or a missed file still fails the list equality.
        Collections.sort(seen);
        assertEquals(List.of("a.txt", "b.txt", "c.txt"), seen);
    }

    @Test
    void aPendingPartitionAfterAFilteredOneKeepsItsIndex() throws IOException {
        TreeSerializer.builder().segmentSize(1).build().write(Stream.of(text("a.txt"), text("b.txt"), text("c.txt")), dir);
        Map<String, List<Path>> lsts = grouped(dir, ".lst");
        // The root group is sorted by path, so index 1 is the second partition written.
        Path rejected = lsts.get("").get(1);
        // the first partition fills the cache; the filtered second and the third are pending
        V2LstStore store = new V2LstStore(lsts, Map.of(), p -> !p.equals(rejected),
                StreamReadConstraints.defaults(), StreamWriteConstraints.defaults(), LstMetadata.defaults(), 1);
        List<Integer> indexes = new ArrayList<>();
        for (LstIterator it = store.iterator(false); it.hasNext(); ) {
            if (it.next() != null) {
                indexes.add(it.getLstIndex());
            }
        }
        // The last partition reports index 2, its place in the unfiltered list, not 1 after the
        // filtered one is skipped.
        assertEquals(List.of(0, 2), indexes);
    }

    @Test
    void pluginManifestWithAnEmptyCliVersionLoads() throws IOException {
        // These rows leave the fourth column empty, the one that holds a version in the plugin's
        // own manifest rows.
        Files.writeString(dir.resolve("manifest.csv"), "a.txt,PlainText,modgradle,,1\nb.txt,PlainText,modgradle,,1\n");
        assertEquals(LstFormatVersion.V2, LstMetadata.loadFromDirectory(dir).getFormatVersion());
    }

    private static PlainText text(String path) {
        return new PlainText(Tree.randomId(), Paths.get(path), Markers.EMPTY, "text");
    }

    /**
     * Every path passes the filter and all styles files in the directory are supplied.
     */
    private static V2LstStore open(Path dir, LstMetadata metadata, int maxCacheSize) throws IOException {
        return new V2LstStore(grouped(dir, ".lst"), grouped(dir, ".styles"), p -> true,
                StreamReadConstraints.defaults(), StreamWriteConstraints.defaults(), metadata, maxCacheSize);
    }

    /**
     * Files by their directory relative to the store root ("" for the root), as the store's callers group them.
     */
    private static Map<String, List<Path>> grouped(Path dir, String suffix) throws IOException {
        // The walk is closed by try-with-resources. Paths are sorted before grouping, so each
        // group's list is in path order, and files directly in dir get the key "" because
        // relativizing a path against itself is empty.
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(p -> p.toString().endsWith(suffix)).sorted()
                    .collect(Collectors.groupingBy(p -> dir.relativize(p.getParent()).toString()));
        }
    }

    /**
     * The first column of the plugin's manifest rows, CSV quoting undone.
     */
    private static Set<String> manifestPaths(Path dir) throws IOException {
        // For the row starting "src/main/resources/a""b,c.txt", the leading quote is dropped, the
        // text is cut at the first quote followed by a comma, and the doubled quote becomes one.
        // That gives src/main/resources/a"b,c.txt; unquoted rows keep the text before the first
        // comma.
        return Files.readAllLines(dir.resolve("manifest.csv")).stream()
                .map(l -> l.startsWith("\"") ? l.substring(1, l.indexOf("\",")).replace("\"\"", "\"") : l.substring(0, l.indexOf(',')))
                .collect(Collectors.toSet());
    }
}
