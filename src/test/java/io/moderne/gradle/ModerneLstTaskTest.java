/*
 * Runs the moderneLst task on throwaway Gradle projects and checks what it writes under build/lst.
 * That output is a manifest.csv, project.properties, a Java Autodetect styles file and .lst files
 * that TreeSerializer can read back. The project helper must first be called with an empty name.
 * That call creates the root at the temp directory, stores it in the root field and sets the
 * output-directory and repository-root extra properties. Later calls create named subprojects
 * under it. Each test then applies ModernePlugin to the root and runs the task of each project of
 * interest. It inspects files on disk through the small path, sort and properties readers at the
 * end.
 */
package io.moderne.gradle;

import io.moderne.serialization.TreeSerializer;
import org.dorlerio.SourceFile;
import org.dorlerio.marker.BuildMetadata;
import org.dorlerio.marker.BuildTool;
import org.dorlerio.marker.LstProvenance;
import org.dorlerio.marker.OperatingSystemProvenance;
import org.dorlerio.text.PlainText;
import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.*;

class ModerneLstTaskTest {
    @TempDir
    Path dir;

    /**
     * Set only by the empty-name call to project and used as the parent of every later subproject,
     * so the root must be created first.
     */
    private Project root;

    /**
     * Each listed file is written with its own path as a first-line comment, which lets a
     * read-back tree be matched to its source by text.
     */
    private Project project(String name, String... files) throws IOException {
        Path projectDir = name.isEmpty() ? dir : dir.resolve(name);
        for (String file : files) {
            Path path = projectDir.resolve(file);
            Files.createDirectories(path.getParent());
            Files.writeString(path, "// " + file + "\nclass X {}\n");
        }
        Project p = name.isEmpty() ?
                ProjectBuilder.builder().withProjectDir(dir.toFile()).build() :
                ProjectBuilder.builder().withName(name).withParent(root).withProjectDir(projectDir.toFile()).build();
        p.getPluginManager().apply("java");
        // Only the root gets the extra properties; subprojects see them through Gradle's
        // extra-property lookup up the parent chain.
        if (name.isEmpty()) {
            root = p;
            p.getExtensions().getExtraProperties().set("moderne.lstOutputDirectory", "build/lst");
            p.getExtensions().getExtraProperties().set("moderne.repositoryRoot", dir.toString());
        }
        return p;
    }

    /**
     * Calls run directly rather than executing the task through Gradle, so no task graph or
     * compile step runs first.
     */
    private static void runLst(Project p) {
        ((ModerneLstTask) p.getTasks().getByName("moderneLst")).run();
    }

    @Test
    void writesLstsManifestAndPropertiesThatReadBack() throws IOException {
        // The resource name holds a quote and a comma so the manifest must apply CSV quoting to
        // it.
        Project rootProject = project("", "src/main/java/A.java", "src/main/resources/a\"b,c.txt");
        rootProject.getPluginManager().apply(ModernePlugin.class);
        runLst(rootProject);

        Path out = dir.resolve("build/lst");
        // Rows are sorted because write order is not part of the contract. The quoted row shows
        // the CSV escaping: the whole path is wrapped in quotes and its inner quote doubled.
        assertEquals(List.of(
                "\"src/main/resources/a\"\"b,c.txt\",PlainText,modgradle,1.0.0-test,2",
                "src/main/java/A.java,PlainText,modgradle,1.0.0-test,2"), sorted(Files.readAllLines(out.resolve("manifest.csv"))));
        Properties props = properties(out);
        assertEquals("modgradle", props.getProperty("buildPluginName"));
        assertEquals("1.0.0-test", props.getProperty("buildPluginVersion"));
        assertEquals("2.0.0-test", props.getProperty("astWriteVersion"));
        assertEquals("2", props.getProperty("weight"));
        assertTrue(Files.exists(out.resolve("org.dorlerio.java.Autodetect.styles")));

        // Every .lst file in the output is read back with a default serializer, and the trees from
        // all of them are pooled into one list.
        List<SourceFile> read = new ArrayList<>();
        try (Stream<Path> lsts = Files.list(out).filter(f -> f.toString().endsWith(".lst"))) {
            for (Path lst : (Iterable<Path>) lsts::iterator) {
                try (InputStream is = Files.newInputStream(lst)) {
                    read.addAll(TreeSerializer.builder().build().read(is));
                }
            }
        }
        // The Java file was parsed as plain text here, so it is looked up by its
        // repository-relative path and cast to PlainText.
        PlainText a = read.stream().filter(s -> s.getSourcePath().toString().equals("src/main/java/A.java"))
                .map(PlainText.class::cast).findFirst().orElseThrow();
        assertEquals("// src/main/java/A.java\nclass X {}\n", a.getText());
        // Each provenance and build marker type must be present on the read-back tree; the simple
        // class name labels a failure.
        for (Class<?> marker : List.of(LstProvenance.class, OperatingSystemProvenance.class, BuildTool.class, BuildMetadata.class)) {
            assertTrue(a.getMarkers().getMarkers().stream().anyMatch(marker::isInstance), marker.getSimpleName());
        }
    }

    @Test
    void dependencyResolutionTimeAddsUpAcrossRuns() throws IOException {
        Project rootProject = project("", "src/main/java/A.java");
        // Set before the plugin is applied; the second run below changes it to 300, and the
        // expected 1500 = 1200 + 300 shows the task adds each run's time to the stored total
        // instead of overwriting it.
        rootProject.getExtensions().getExtraProperties().set("dependencyResolutionTime", 1200L);
        rootProject.getPluginManager().apply(ModernePlugin.class);
        runLst(rootProject);
        rootProject.getExtensions().getExtraProperties().set("dependencyResolutionTime", 300L);
        runLst(rootProject);
        assertEquals("1500", properties(dir.resolve("build/lst")).getProperty("dependencyResolutionTime"));
    }

    @Test
    void partitionPatternsSelectProjectsAndFiles() throws IOException {
        Project rootProject = project("", "src/main/java/A.java", "src/main/java/B.java");
        Project app = project("app", "src/main/java/C.java");
        Project docs = project("docs", "src/main/java/D.java");
        Path inclusion = Files.writeString(dir.resolve("inclusion.txt"), "# name=pattern\napp=app/**\nroot=*.*,src/main/java/A.java\n");
        rootProject.getExtensions().getExtraProperties().set("moderne.inclusionFile", inclusion.toString());
        rootProject.getPluginManager().apply(ModernePlugin.class);
        for (Project p : List.of(rootProject, app, docs)) {
            runLst(p);
        }

        assertEquals(List.of("src/main/java/A.java"), paths(dir.resolve("build/lst/root/manifest.csv")));
        // A subproject's partition goes under that subproject's own output directory, named after
        // the partition, and not under the root's.
        assertEquals(List.of("app/src/main/java/C.java"), paths(dir.resolve("app/build/lst/app/manifest.csv")));
        assertFalse(Files.exists(dir.resolve("build/lst/app")));
        // Files.list fails on a missing directory, so this also requires docs' output directory to
        // exist while being empty.
        try (Stream<Path> docsOutput = Files.list(dir.resolve("docs/build/lst"))) {
            assertEquals(0, docsOutput.count(), "docs is in no partition");
        }
    }

    private static List<String> paths(Path manifest) throws IOException {
        // Takes the text before the first comma, which suits only unquoted paths like those in the
        // partition test.
        return Files.readAllLines(manifest).stream().map(l -> l.substring(0, l.indexOf(','))).toList();
    }

    private static List<String> sorted(List<String> lines) {
        return lines.stream().sorted().toList();
    }

    /**
     * Loads project.properties from the given output directory as java.util.Properties.
     */
    private static Properties properties(Path out) throws IOException {
        Properties props = new Properties();
        try (InputStream is = Files.newInputStream(out.resolve("project.properties"))) {
            props.load(is);
        }
        return props;
    }
}
