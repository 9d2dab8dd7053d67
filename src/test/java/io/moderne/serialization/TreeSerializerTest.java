/*
 * Round-trip tests for TreeSerializer, plus two checks of pieces it relies on: the tolerant JSON
 * module and the weighing of autodetections. Each serializer test builds sources, writes them with
 * a builder-configured TreeSerializer into the JUnit temp directory, and reads every returned file
 * back through readAll. Results are concatenated in the order of the returned file list, so the
 * index-based assertions depend on write returning its files in stream order. The type-cache test
 * writes with a JavaTypeVariants so that equal types from separately built units come back as
 * shared instances.
 */
package io.moderne.serialization;

import com.fasterxml.jackson.databind.json.JsonMapper;
import io.moderne.cli.parsing.Autodetections;
import io.moderne.serialization.json.TolerantDeserializationModule;
import io.moderne.serialization.processing.PreprocessorTest;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.Markers;
import org.dorlerio.marker.OperatingSystemProvenance;
import org.dorlerio.text.PlainText;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class TreeSerializerTest {
    /**
     * JUnit gives each test a fresh temp directory. The id test writes twice, so it uses two
     * subdirectories to keep each run's segment files apart.
     */
    @TempDir
    Path dir;

    /**
     * Alternates by index: an even i gives a PlainText at f<i>.txt with text "text <i>", and an
     * odd i gives an empty compilation unit at F<i>.java. For n = 5 that is text at 0, 2 and 4 and
     * Java at 1 and 3. Ids come from Tree.randomId, so every call yields new ids.
     */
    private static List<SourceFile> sources(int n) {
        return IntStream.range(0, n).mapToObj(i -> i % 2 == 0 ?
                new PlainText(Tree.randomId(), Paths.get("f" + i + ".txt"), Markers.EMPTY, "text " + i) :
                (SourceFile) new J.CompilationUnit(Tree.randomId(), Paths.get("F" + i + ".java"), Markers.EMPTY)).collect(Collectors.toList());
    }

    /**
     * Each stream is closed by try-with-resources before the next file is opened. Files are read
     * in list order, so element i of the result is the i-th source read overall.
     */
    private static List<SourceFile> readAll(TreeSerializer serializer, List<File> lsts) throws IOException {
        List<SourceFile> read = new ArrayList<>();
        for (File lst : lsts) {
            try (InputStream is = Files.newInputStream(lst.toPath())) {
                read.addAll(serializer.read(is));
            }
        }
        return read;
    }

    @Test
    void streamIsCutIntoSegmentsThatReadBackAsTheirOwnClasses() throws IOException {
        List<SourceFile> sources = sources(5);
        // A segment size of 2 cuts five sources into {0,1}, {2,3} and {4}, which gives the three
        // files asserted below.
        TreeSerializer serializer = TreeSerializer.builder().segmentSize(2).build();
        List<File> lsts = serializer.write(sources.stream(), dir);

        assertEquals(3, lsts.size());
        List<SourceFile> read = readAll(serializer, lsts);
        // Comparing class name plus path checks that order and concrete type both survive the
        // round trip, not just the count.
        assertEquals(sources.stream().map(s -> s.getClass().getName() + s.getSourcePath()).collect(Collectors.toList()),
                read.stream().map(s -> s.getClass().getName() + s.getSourcePath()).collect(Collectors.toList()));
        // Index 4 is even, so sources made it a PlainText, and the cast holds.
        assertEquals("text 4", ((PlainText) read.get(4)).getText());
        // Writing a stream into a directory also leaves this styles file beside the segments.
        assertTrue(Files.exists(dir.resolve("org.dorlerio.java.Autodetect.styles")));
    }

    @Test
    void idsAreLeftOutUnlessAskedForAndSuppliedFromTheSeedOnRead() throws IOException {
        List<SourceFile> sources = sources(2);
        // The default builder leaves ids out. Reading with seed 7 gives ids that differ from the
        // originals and from each other, and a second read with the same seed reproduces the same
        // ids.
        List<File> omitted = TreeSerializer.builder().build().write(sources.stream(), dir.resolve("omitted"));
        List<SourceFile> seeded = readAll(TreeSerializer.builder().uuidSeed(7).build(), omitted);
        assertNotEquals(sources.get(0).getId(), seeded.get(0).getId());
        assertNotEquals(seeded.get(0).getId(), seeded.get(1).getId());
        assertEquals(seeded.get(1).getId(), readAll(TreeSerializer.builder().uuidSeed(7).build(), omitted).get(1).getId());

        // With omission turned off, ids are written, so the read-back file keeps its original id.
        TreeSerializer keeping = TreeSerializer.builder().omitUuidOnSerialization(false).build();
        List<SourceFile> kept = readAll(keeping, keeping.write(sources.stream(), dir.resolve("kept")));
        assertEquals(sources.get(1).getId(), kept.get(1).getId());
    }

    @Test
    void javaTypesSharedThroughTheTypeCacheRoundTrip() throws IOException {
        File lst = dir.resolve("java.lst").toFile();
        TreeSerializer serializer = TreeSerializer.builder().build();
        // The two units are built by separate calls, so before writing their types are distinct
        // instances with equal signatures.
        serializer.write(List.of(PreprocessorTest.unit("A.java", Markers.EMPTY), PreprocessorTest.unit("B.java", Markers.EMPTY)),
                new JavaTypeVariants(), lst);

        List<SourceFile> read = readAll(serializer, List.of(lst));
        JavaType.Method m = PreprocessorTest.methodOf(read.get(1));
        assertEquals("com.example.A", ((JavaType.FullyQualified) m.getDeclaringType()).getFullyQualifiedName());
        // one instance per signature across both files, and the method's declaring type cycles back to it
        assertSame(PreprocessorTest.methodOf(read.get(0)), m);
        assertSame(m, ((JavaType.Class) m.getDeclaringType()).getMethods().get(0));
        // The identifier's String type and the method's return type also come back as one
        // instance.
        assertSame(PreprocessorTest.identifierTypeOf(read.get(0)), m.getReturnType());
    }

    /**
     * Its only constructor takes two arguments and carries no creator annotation, so Jackson
     * cannot build it from JSON.
     */
    public static class NoCreator {
        public NoCreator(int a, int b) {
        }
    }

    /**
     * The field order matters: after follows two values that cannot be built, so reading it checks
     * that each unreadable value, with its nested object or array, is skipped whole.
     */
    public static class Holder {
        public NoCreator inner;
        /**
         * Runnable is an interface and the JSON carries no type information, so Jackson cannot
         * instantiate it.
         */
        public Runnable task;
        public String after;
    }

    @Test
    void anObjectWithoutCreatorReadsAsNullAndTheFieldsAfterItStillRead() throws IOException {
        Holder holder = JsonMapper.builder().addModule(new TolerantDeserializationModule()).build()
                .readValue("{\"inner\":{\"a\":1,\"b\":{\"c\":2}},\"task\":{\"d\":[3]},\"after\":\"x\"}", Holder.class);
        assertNull(holder.inner);
        assertNull(holder.task);
        assertEquals("x", holder.after);
    }

    @Test
    void aV3WriteIsRefused() {
        TreeSerializer v3 = TreeSerializer.builder().writeVersion(LstFormatVersion.V3).build();
        // The refusal happens even for an empty stream, so it does not depend on any source being
        // written.
        assertThrows(UnsupportedOperationException.class, () -> v3.write(Stream.empty(), dir));
    }

    @Test
    void aTreeElementSharedByTwoFilesIsWeighedOnce() {
        // The same marker instance is placed in both units' markers.
        OperatingSystemProvenance shared = OperatingSystemProvenance.current();
        Autodetections detections = new Autodetections(Stream.of(
                new J.CompilationUnit(Tree.randomId(), Paths.get("A.java"), Markers.build(List.of(shared))),
                new J.CompilationUnit(Tree.randomId(), Paths.get("B.java"), Markers.build(List.of(shared))))).enableAll();
        assertEquals(2, detections.detect().collect(Collectors.toList()).size());
        // each unit counts itself; the marker they share counts once
        assertEquals(3, detections.getWeight());
        assertEquals(2, detections.getMaxWeight());
        assertEquals("A.java", detections.getMaxWeightSourceFile());
    }
}
