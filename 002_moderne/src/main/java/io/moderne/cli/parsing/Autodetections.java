/*
 * Wraps a stream of parsed source files so that, as the stream is consumed, each file is weighed
 * and, for some languages, sampled by a style detector. The constructor attaches a peek that looks
 * up a weight function by the file's exact runtime class. The enable methods fill that lookup and,
 * where a language has a detector, chain more stages onto the stream and queue builders for the
 * detected styles. Weights go into shared counters that also record the heaviest file and its
 * path. The compiled-tree languages share one bloom filter. Enable methods must run before detect,
 * and the returned stream must be fully consumed before namedStyles or the weight getters give
 * complete results.
 */
package io.moderne.cli.parsing;

import io.moderne.serialization.bloom.Bloom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.Tree;
import org.dorlerio.csharp.tree.Cs;
import org.dorlerio.docker.DockerVisitor;
import org.dorlerio.docker.tree.Docker;
import org.dorlerio.groovy.tree.G;
import org.dorlerio.hcl.HclVisitor;
import org.dorlerio.hcl.tree.Hcl;
import org.dorlerio.java.style.Autodetect;
import org.dorlerio.java.tree.J;
import org.dorlerio.javascript.tree.JS;
import org.dorlerio.json.JsonVisitor;
import org.dorlerio.json.tree.Json;
import org.dorlerio.kotlin.tree.K;
import org.dorlerio.properties.PropertiesVisitor;
import org.dorlerio.properties.tree.Properties;
import org.dorlerio.protobuf.ProtoVisitor;
import org.dorlerio.protobuf.tree.Proto;
import org.dorlerio.python.tree.Py;
import org.dorlerio.scala.tree.S;
import org.dorlerio.style.NamedStyles;
import org.dorlerio.text.PlainText;
import org.dorlerio.toml.TomlVisitor;
import org.dorlerio.toml.tree.Toml;
import org.dorlerio.xml.XmlIsoVisitor;
import org.dorlerio.xml.tree.Xml;
import org.dorlerio.yaml.YamlVisitor;
import org.dorlerio.yaml.tree.Yaml;

public class Autodetections {
    /**
     * Each enable method that adds a peek or map replaces this field, so it always holds the
     * outermost stage; enable calls made after detect do not change a stream already handed out.
     */
    private Stream<SourceFile> sourceFiles;
    /**
     * Deferred style builders, one per enabled detector; they run only in namedStyles, which must
     * come after the stream is consumed so each detector has seen every file.
     */
    private final List<Supplier<NamedStyles>> stylesByType = new ArrayList<>();
    /**
     * Keyed by exact runtime class, because the lookup uses getClass(), so a subclass of a
     * registered type is not weighed; putting the same class twice keeps the later function.
     */
    private final Map<Class<? extends SourceFile>, Function<SourceFile, Long>> weightCalculators = new HashMap<>();

    // Use a single bloom filter across all source files that have to be weighed
    // for improved efficiency of the memory usage and prevent repeated counting
    // of the same information across many sources
    private final Bloom bloom = Bloom.construct(new long[0], 1.0);

    /**
     * Running total of every weighed file; maxWeight and maxWeightSourceFile track the single
     * heaviest file.
     */
    private final AtomicLong weight = new AtomicLong();
    private final AtomicLong maxWeight = new AtomicLong();
    private final AtomicReference<String> maxWeightSourceFile = new AtomicReference<>();

    public Autodetections(Stream<SourceFile> sourceFiles) {
        // The lookup happens per element when the stream runs, so calculators registered after
        // construction still apply; this peek is the first stage, so it sees each file before the
        // detector peeks and the XML map added later.
        this.sourceFiles = sourceFiles.peek(sourceFile -> {
            Function<SourceFile, Long> weightCalculator = weightCalculators.get(sourceFile.getClass());
            if (weightCalculator != null) {
                long sourceFileWeight = weightCalculator.apply(sourceFile);
                weight.addAndGet(sourceFileWeight);
                // Only a strictly larger weight replaces the maximum, so among equal weights the
                // first file seen keeps the path, and files of weight 0 never set it, leaving the
                // path null.
                if (sourceFileWeight > maxWeight.get()) {
                    maxWeight.set(sourceFileWeight);
                    maxWeightSourceFile.set(sourceFile.getSourcePath().toString());
                }
            }
        });
    }

    public long getMaxWeight() {
        return maxWeight.get();
    }

    public @Nullable String getMaxWeightSourceFile() {
        return maxWeightSourceFile.get();
    }

    public long getWeight() {
        return weight.longValue();
    }

    /**
     * JavaScript, Python and Scala are not turned on here and must be enabled separately.
     */
    public Autodetections enableAll() {
        return enableResources()
                .enableCSharp()
                .enableJava()
                .enableGroovy()
                .enableGradle()
                .enableKotlin();
    }

    /**
     * Of these formats, JSON and XML also detect styles; the rest only register weight
     * calculators.
     */
    public Autodetections enableResources() {
        return enableDocker()
                .enableHcl()
                .enableJson()
                .enablePlainText()
                .enableProperties()
                .enableProto()
                .enableToml()
                .enableXml()
                .enableYaml();
    }

    public Autodetections enableHcl() {
        // An HCL file weighs the number of non-null tree nodes the visitor reaches; the visitor
        // instance is shared, but each file gets its own fresh counter through reduce.
        HclVisitor<AtomicLong> visitor = new HclVisitor<AtomicLong>() {
            @Override
            public Hcl visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        weightCalculators.put(Hcl.ConfigFile.class,
                file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableJava() {
        // The detector sees each file as the stream runs; its style is built only later, when
        // namedStyles invokes the queued builder.
        Autodetect.Detector detector = Autodetect.detector();
        sourceFiles = sourceFiles.peek(detector::sample);
        stylesByType.add(detector::build);
        weightCalculators.put(J.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    public Autodetections enableGroovy() {
        org.dorlerio.groovy.style.Autodetect.Detector detector = org.dorlerio.groovy.style.Autodetect.detector();
        // Groovy and Gradle both handle G.CompilationUnit, so the .gradle suffix splits files
        // between the two detectors: build scripts go to the Gradle detector, all other Groovy
        // files go to this one.
        sourceFiles = sourceFiles.peek(cu -> {
            if (!cu.getSourcePath().toString().endsWith(".gradle")) {
                detector.sample(cu);
            }
        });
        stylesByType.add(detector::build);
        weightCalculators.put(G.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    public Autodetections enableGradle() {
        org.dorlerio.gradle.style.Autodetect.Detector detector = org.dorlerio.gradle.style.Autodetect.detector();
        sourceFiles = sourceFiles.peek(cu -> {
            if (cu.getSourcePath().toString().endsWith(".gradle")) {
                detector.sample(cu);
            }
        });
        stylesByType.add(detector::build);
        // This replaces any calculator enableGroovy registered for the same class; both use the
        // shared bloom filter, so the result is the same.
        weightCalculators.put(G.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    /**
     * C#, JavaScript and Python only get weights; no style detector is added for them.
     */
    public Autodetections enableCSharp() {
        weightCalculators.put(Cs.CompilationUnit.class, bloomFilterWeight());
        return this;
    }


    public Autodetections enableDocker() {
        // Same node count as enableHcl, applied to Dockerfiles.
        DockerVisitor<AtomicLong> visitor = new DockerVisitor<AtomicLong>() {
            @Override
            public Docker visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        weightCalculators.put(Docker.File.class,
                file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableJavaScript() {
        weightCalculators.put(JS.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    public Autodetections enablePython() {
        weightCalculators.put(Py.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    /**
     * SourceFile.getWeight counts only elements for which the predicate returns true. Keys are
     * identity hashes fed to the one filter shared by every language, so an element object seen
     * again, in this file or a later one, is counted once across the whole stream.
     */
    private Function<SourceFile, Long> bloomFilterWeight() {
        return file -> file.getWeight(t -> {
            int id = System.identityHashCode(t);
            // Count each tree element only the first time it is seen
            if (bloom.mayContain(id)) {
                return false;
            }
            bloom.add(id);
            return true;
        });
    }

    public Autodetections enableJson() {
        org.dorlerio.json.style.Autodetect.Detector detector = org.dorlerio.json.style.Autodetect.detector();
        sourceFiles = sourceFiles.peek(detector::sample);
        stylesByType.add(detector::build);
        // Node count as in enableHcl, for JSON documents.
        JsonVisitor<AtomicLong> visitor = new JsonVisitor<AtomicLong>() {
            @Override
            public Json visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        weightCalculators.put(Json.Document.class,
                file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableKotlin() {
        org.dorlerio.kotlin.style.Autodetect.Detector detector = org.dorlerio.kotlin.style.Autodetect.detector();
        sourceFiles = sourceFiles.peek(detector::sample);
        stylesByType.add(detector::build);
        weightCalculators.put(K.CompilationUnit.class, bloomFilterWeight());
        return this;
    }

    /**
     * If loading the Scala classes fails with NoClassDefFoundError, the error is swallowed and the
     * method still returns this, so a chain of enable calls continues.
     */
    public Autodetections enableScala() {
        try {
            org.dorlerio.scala.style.Autodetect.Detector detector = org.dorlerio.scala.style.Autodetect.detector();
            sourceFiles = sourceFiles.peek(detector::sample);
            stylesByType.add(detector::build);
            weightCalculators.put(S.CompilationUnit.class, bloomFilterWeight());
        } catch (NoClassDefFoundError e) {
            // do nothing as Scala module not included
        }
        return this;
    }

    public Autodetections enablePlainText() {
        // Plain text counts every element, with no bloom filter deduplication.
        weightCalculators.put(PlainText.class, file -> file.getWeight(t -> true));
        return this;
    }

    public Autodetections enableProperties() {
        PropertiesVisitor<AtomicLong> visitor = new PropertiesVisitor<AtomicLong>() {
            @Override
            public Properties visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        weightCalculators.put(Properties.File.class,
                file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableProto() {
        ProtoVisitor<AtomicLong> visitor = new ProtoVisitor<AtomicLong>() {
            @Override
            public Proto visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        weightCalculators.put(Proto.Document.class,
                file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableToml() {
        TomlVisitor<AtomicLong> visitor = new TomlVisitor<AtomicLong>() {
            @Override
            public Toml visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        weightCalculators.put(Toml.Document.class,
                file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableXml() {
        // XML uses a map rather than a peek because each document gets its own detector, and the
        // built style is attached as a marker on that document; XML styles therefore never appear
        // in namedStyles.
        sourceFiles = sourceFiles.map(file -> {
            if (file instanceof Xml.Document) {
                org.dorlerio.xml.style.Autodetect.Detector detector = org.dorlerio.xml.style.Autodetect.detector();
                Xml.Document d = ((Xml.Document) file);
                detector.sample(d);
                d = d.withMarkers(d.getMarkers().add(detector.build()));
                return d;
            }
            return file;
        });

        // Weight is the non-null node count, as in enableHcl.
        XmlIsoVisitor<AtomicLong> visitor = new XmlIsoVisitor<AtomicLong>() {
            @Override
            public Xml visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        weightCalculators.put(Xml.Document.class,
                file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    public Autodetections enableYaml() {
        YamlVisitor<AtomicLong> visitor = new YamlVisitor<AtomicLong>() {
            @Override
            public Yaml visit(@Nullable Tree tree, AtomicLong p) {
                if (tree != null) {
                    p.incrementAndGet();
                }
                return super.visit(tree, p);
            }
        };
        // YAML registers against the Documents container type, so that is the class the weighing
        // lookup must match.
        weightCalculators.put(Yaml.Documents.class,
                file -> visitor.reduce(file, new AtomicLong()).get());
        return this;
    }

    /**
     * Returns the composed pipeline; nothing is weighed or sampled until a terminal operation runs
     * on it, and it can be consumed only once.
     */
    public Stream<SourceFile> detect() {
        return sourceFiles;
    }

    /**
     * Invokes each deferred builder now, in the order the languages were enabled.
     */
    public List<NamedStyles> namedStyles() {
        return stylesByType.stream()
                .map(Supplier::get)
                .collect(Collectors.toList());
    }
}
