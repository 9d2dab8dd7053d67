/*
 * Tests Preprocessor, which rewrites source files before they are written. Given a
 * JavaTypeVariants, it makes equal types across files one instance, including those inside a
 * JavaSourceSet marker shared by several files. With a null cache, types pass through untouched.
 * Maven resolution results get duplicate requested dependencies removed, and results already seen
 * become BackReference markers, which BackReferenceResolver turns back into full results. The
 * public builders are also used by TreeSerializerTest.
 */
package io.moderne.serialization.processing;

import io.moderne.serialization.BackReference;
import io.moderne.serialization.JavaTypeVariants;
import io.moderne.serialization.LstFormatVersion;
import org.dorlerio.SourceFile;
import org.dorlerio.java.marker.JavaSourceSet;
import org.dorlerio.java.tree.J;
import org.dorlerio.java.tree.JavaType;
import org.dorlerio.marker.Markers;
import org.dorlerio.maven.tree.MavenResolutionResult;
import org.dorlerio.maven.tree.Pom;
import org.dorlerio.xml.tree.Xml;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.dorlerio.Tree.randomId;
import static org.junit.jupiter.api.Assertions.*;

public class PreprocessorTest {

    static JavaType.Class cls(String fqn) {
        return new JavaType.Class(null, 1, fqn, JavaType.Class.Kind.Class, null, null, null, null, null, null, null);
    }

    /**
     * Class A with a method m() returning String, a call of m() and an identifier of type String;
     * every call builds new type objects.
     */
    public static J.CompilationUnit unit(String path, Markers markers) {
        // Every call builds new String and A classes, so two units share no type instances until
        // preprocessing.
        JavaType.Class string = cls("java.lang.String");
        JavaType.Class a = cls("com.example.A");
        // m is declared by a, returns string, and has no parameters.
        JavaType.Method m = new JavaType.Method(null, 1, a, "m", string, null, null, null, null, null);
        a.unsafeSet(null, null, null, null, null, null, new JavaType.Method[]{m});
        return new J.CompilationUnit(randomId(), Path.of(path), markers, List.of(
                new J.ClassDeclaration(randomId(), Markers.EMPTY, a, List.of(
                        new J.MethodInvocation(randomId(), Markers.EMPTY, "m", m),
                        new J.Identifier(randomId(), Markers.EMPTY, "s", string)))));
    }

    static J.ClassDeclaration classOf(SourceFile s) {
        return ((J.CompilationUnit) s).getClasses().get(0);
    }

    public static JavaType.Method methodOf(SourceFile s) {
        // By construction in unit, body index 0 is the method call and index 1 is the identifier.
        return ((J.MethodInvocation) classOf(s).getBody().get(0)).getMethodType();
    }

    public static JavaType identifierTypeOf(SourceFile s) {
        return ((J.Identifier) classOf(s).getBody().get(1)).getType();
    }

    static List<SourceFile> preprocess(List<SourceFile> in) {
        // Every call uses a fresh cache and the V2 format, so tests do not share canonical types.
        return new Preprocessor(new JavaTypeVariants(), LstFormatVersion.V2).preprocess(in);
    }

    @Test
    void equalTypesOfTwoUnitsShareOneInstancePerSignature() {
        List<SourceFile> out = preprocess(List.of(unit("A.java", Markers.EMPTY), unit("B.java", Markers.EMPTY)));

        assertSame(classOf(out.get(0)).getType(), classOf(out.get(1)).getType());
        assertSame(methodOf(out.get(0)), methodOf(out.get(1)));
        assertSame(identifierTypeOf(out.get(0)), identifierTypeOf(out.get(1)));
        // The method's declaring type and return type also point at the canonical A and String,
        // not at the instances built for B.java.
        assertSame(classOf(out.get(0)).getType(), methodOf(out.get(1)).getDeclaringType());
        assertSame(identifierTypeOf(out.get(0)), methodOf(out.get(1)).getReturnType());
    }

    @Test
    void withoutCacheTypesAreLeftAsTheyAre() {
        List<SourceFile> in = List.of(unit("A.java", Markers.EMPTY), unit("B.java", Markers.EMPTY));
        // With no cache, the output keeps the input's type instances, so the two files still hold
        // different A classes.
        List<SourceFile> out = new Preprocessor(null, LstFormatVersion.V2).preprocess(in);

        assertSame(classOf(in.get(0)).getType(), classOf(out.get(0)).getType());
        assertSame(methodOf(in.get(1)), methodOf(out.get(1)));
        assertNotSame(classOf(out.get(0)).getType(), classOf(out.get(1)).getType());
    }

    @Test
    void sourceSetSharedByTwoFilesIsRewrittenOnce() {
        // The classpath and the gav map each get their own new String class, separate from the
        // ones unit builds.
        JavaSourceSet main = new JavaSourceSet(randomId(), "main", List.of(cls("java.lang.String")),
                Map.of("g:a:1", List.of(cls("java.lang.String"))));
        Markers markers = Markers.build(List.of(main));
        // Both units receive the same Markers instance, so the source set is shared.
        List<SourceFile> out = preprocess(List.of(unit("A.java", markers), unit("B.java", markers)));

        JavaSourceSet first = out.get(0).getMarkers().findFirst(JavaSourceSet.class).orElseThrow();
        assertNotSame(main, first);
        assertSame(first, out.get(1).getMarkers().findFirst(JavaSourceSet.class).orElseThrow());
        assertSame(identifierTypeOf(out.get(0)), first.getClasspath().get(0));
        // The rewritten marker is new but shared by both outputs. Its classpath and gav entries
        // resolve to the same canonical String as the identifier.
        assertSame(first.getClasspath().get(0), first.getGavToTypes().get("g:a:1").get(0));
    }

    @Test
    void mavenPomIsDeduplicatedAndRepeatedResultsBecomeBackReferences() {
        // Root requests x:y:1 twice, which gives the duplicate removal something to drop.
        MavenResolutionResult root = new MavenResolutionResult(randomId(), null,
                new Pom("g", "root", "1", List.of("x:y:1", "x:y:1")), null, null, Map.of(), null, List.of(), Map.of());
        MavenResolutionResult module = new MavenResolutionResult(randomId(), null,
                new Pom("g", "module", "1", List.of()), null, root, Map.of(), null, List.of(), Map.of());
        // Closes the cycle root -> module -> root.
        root.unsafeSetModules(List.of(module));
        List<SourceFile> out = new Preprocessor(null, LstFormatVersion.V2).preprocess(List.of(
                new Xml.Document(randomId(), Path.of("pom.xml"), Markers.build(List.of(root))),
                new Xml.Document(randomId(), Path.of("module/pom.xml"), Markers.build(List.of(module)))));

        MavenResolutionResult written = out.get(0).getMarkers().findFirst(MavenResolutionResult.class).orElseThrow();
        assertEquals(List.of("x:y:1"), written.getPom().getRequestedDependencies());
        assertEquals(0, written.getManagedReference());
        // The asserts fix the numbering. Root is numbered 0 when first written and module 1 while
        // root's modules are walked. Module's parent is root again, so it becomes reference 0, and
        // the second file's marker is module again, so it becomes reference 1.
        assertEquals(0, ((BackReference) written.getModules().get(0).getParent()).getReference());
        BackReference repeat = (BackReference) out.get(1).getMarkers().findFirst(MavenResolutionResult.class).orElseThrow();
        assertEquals(1, repeat.getReference());

        // read side: the back references resolve to the results they stand for
        BackReferenceResolver resolver = new BackReferenceResolver();
        // One resolver visits both files, so reference 1 in the second file is looked up among
        // results numbered while visiting the first.
        out.forEach(file -> resolver.visit(file, 0));
        assertSame(module.getPom(), repeat.getPom());
        assertEquals(module.getId(), repeat.getId());
        assertSame(written.getPom(), repeat.getParent().getPom());
    }
}
