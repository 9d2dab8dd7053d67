package io.moderne.cli.config;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Where the command-line tool and the build plugins keep their configuration, caches and
 * extracted jars: the user's {@code .moderne} directory.
 */
public class ConfigurationDirectory {
    private ConfigurationDirectory() {
    }

    public static Path dotModerne() {
        return Paths.get(System.getProperty("user.home")).resolve(".moderne");
    }

    /**
     * The root under which downloads such as parser classpaths are kept.
     */
    public static Path getRootDir() {
        return dotModerne();
    }
}
