package io.moderne.serialization.jackson;

import java.nio.file.Path;

import org.jspecify.annotations.Nullable;
import org.dorlerio.SourceFile;
import org.dorlerio.style.NamedStyles;

/**
 * Decides which stored styles a source file read back from a store gets. A detector names its
 * styles {@code org.dorlerio.<language>.Autodetect} and samples only that language's files, so a
 * detected style applies to those files only. Any other style was configured for the whole
 * repository and applies to every file.
 */
final class StyleMatcher {
    private static final String DETECTED_PREFIX = "org.dorlerio.";
    private static final String DETECTED_SUFFIX = ".Autodetect";

    private StyleMatcher() {
    }

    /**
     * Iterators sort styles by ascending precedence, a later style replaces an earlier one of the
     * same name and markers are added in that order, so configured styles (1) come after the
     * detected ones (0).
     */
    static int precedence(NamedStyles styles) {
        return detectedLanguage(styles) == null ? 1 : 0;
    }

    static boolean matches(NamedStyles styles, Class<? extends SourceFile> sourceType, Path sourcePath) {
        String language = detectedLanguage(styles);
        if (language == null) {
            return true;
        }
        // Build scripts are Groovy trees: Autodetections gives the ".gradle" paths to the Gradle
        // detector and every other path to the Groovy detector, so the styles split the same way.
        boolean buildScript = sourcePath.toString().endsWith(".gradle");
        if (language.equals("gradle")) {
            return isTreeOf("groovy", sourceType) && buildScript;
        }
        if (language.equals("groovy")) {
            return isTreeOf("groovy", sourceType) && !buildScript;
        }
        return isTreeOf(language, sourceType);
    }

    /**
     * A language's trees live in its package, e.g. org.dorlerio.java.tree.J$CompilationUnit; a
     * Kotlin tree is a J too, but lives in org.dorlerio.kotlin and so gets no Java style.
     */
    private static boolean isTreeOf(String language, Class<?> sourceType) {
        return sourceType.getName().startsWith(DETECTED_PREFIX + language + ".");
    }

    private static @Nullable String detectedLanguage(NamedStyles styles) {
        String name = styles.getName();
        if (!name.startsWith(DETECTED_PREFIX) || !name.endsWith(DETECTED_SUFFIX)) {
            return null;
        }
        String language = name.substring(DETECTED_PREFIX.length(), name.length() - DETECTED_SUFFIX.length());
        return language.isEmpty() || language.contains(".") ? null : language;
    }
}
