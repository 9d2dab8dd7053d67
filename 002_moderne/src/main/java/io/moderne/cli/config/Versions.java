package io.moderne.cli.config;

/**
 * The versions of this build, from the jar manifest's Implementation-Version. The LST serializer
 * ships in the same jar, so it writes with that version too.
 */
public final class Versions {
    private Versions() {
    }

    public static String getCliVersion() {
        String version = Versions.class.getPackage().getImplementationVersion();
        return version == null ? "unknown" : version;
    }

    public static String getAstWriteVersion() {
        return getCliVersion();
    }
}
