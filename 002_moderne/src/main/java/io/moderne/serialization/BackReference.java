package io.moderne.serialization;

import lombok.Getter;

import org.dorlerio.maven.tree.MavenResolutionResult;

/**
 * Stands for a {@link MavenResolutionResult} written earlier under the managed reference number
 * {@code reference}. It carries no data of its own until it is resolved in place after reading.
 */
@Getter
public class BackReference extends MavenResolutionResult {
    private final Integer reference;

    public BackReference(Integer reference) {
        super(null, null, null, null, null, null, null, null, null);
        this.reference = reference;
    }
}
