package io.moderne.cli.config;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Settings of the store that LSTs are written to.
 */
public final class ArtifactStore {
    /**
     * The LST format version to write. Empty unless the command-line tool's configuration sets it;
     * writers then use their default format.
     */
    public static final AtomicReference<Integer> LST_VERSION = new AtomicReference<>();

    private ArtifactStore() {
    }
}
