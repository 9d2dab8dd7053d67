/*
 * Records the outcome of a publish as a trace.json file in the publish directory, alongside sync
 * and build stages taken from a build trace. start returns a Sample, a PublishStage builder that
 * stamps the start time, log file and command id. withBuildTrace copies over the sync and build
 * stages, and recordSafely sets the outcome and end time, builds the trace and writes it. read
 * loads that file back, falling back to a trace holding only the given ids when none can be read.
 */
package io.moderne.cli.trace;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.moderne.organizations.Organization;
import io.moderne.organizations.RepositoryId;
import io.moderne.organizations.RepositorySpec;

import java.net.URI;
import java.nio.file.Path;
import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.SuperBuilder;
import lombok.extern.jackson.Jacksonized;

import org.jspecify.annotations.Nullable;

@Builder(builderClassName = "Draft", builderMethodName = "draft", buildMethodName = "create")
@Value
public class PublishTrace extends CommandTrace {

    /**
     * The three stages are serialized under the keys sync, build and publish. Sync and build stay
     * null when no build trace was supplied.
     */
    @JsonProperty("sync")
    SyncTrace.@Nullable SyncStage syncStage;

    @JsonProperty("build")
    BuildTrace.@Nullable BuildStage buildStage;

    @JsonProperty("publish")
    PublishStage publishStage;

    String org;
    RepositoryId repository;

    public static Sample start(Organization<?> org, RepositorySpec<?> repositorySpec, Path publishDir,
                               @Nullable Path logFile, String commandId) {
        return new Sample(org.getId(), repositorySpec.getId(), publishDir, logFile, commandId);
    }

    public static PublishTrace read(Path publishDir, String fallbackOrgId,
                                    RepositoryId fallbackRepositoryId, String fallbackCommandId) {
        // A null result from fromJson is replaced below by a trace with no sync or build stage and
        // a publish stage that only carries the fallback command id, so callers never get null.
        PublishTrace trace = fromJson(publishDir.resolve("trace.json"), PublishTrace.class);
        if (trace == null) {
            trace = new PublishTrace(
                    null, null, PublishStage.draft().id(fallbackCommandId).create(),
                    fallbackOrgId, fallbackRepositoryId);
        }
        return trace;
    }

    @Jacksonized
    @SuperBuilder(builderMethodName = "draft", buildMethodName = "create", toBuilder = true)
    @Value
    public static final class PublishStage implements CommandTrace.Stage {
        Outcome outcome;
        ZonedDateTime startTime;
        ZonedDateTime endTime;
        @Nullable Path log;
        String id;
        @Nullable String uri;
    }

    public static class Sample extends PublishStage.PublishStageBuilder<PublishStage, Sample> {
        /**
         * Collects the trace's top-level fields (org, repository, sync and build stages), while
         * this Sample builds the publish stage itself.
         */
        final Draft traceDraft = PublishTrace.draft();
        final Path traceJsonOutput;

        protected Sample(String organizationId, RepositoryId repositoryId, Path publishDir,
                         @Nullable Path logFile, String commandId) {
            this.traceJsonOutput = publishDir.resolve("trace.json");
            this.traceDraft.org(organizationId);
            this.traceDraft.repository(repositoryId);
            this.log(logFile);
            // The start time is taken when start constructs the Sample, so the span up to
            // recordSafely's end time covers the whole publish.
            this.startTime(ZonedDateTime.now()).id(commandId);
        }

        @Override
        protected Sample self() {
            return this;
        }

        @Override
        public PublishStage create() {
            return new PublishStage(this);
        }

        public Sample withBuildTrace(@Nullable BuildTrace buildTrace) {
            if (buildTrace != null) {
                traceDraft.syncStage(buildTrace.getSyncStage());
                traceDraft.buildStage(buildTrace.getBuildStage());
            }
            return this;
        }

        public void recordSafely(Outcome outcome) {
            recordSafely(outcome, null);
        }

        public void recordSafely(Outcome outcome, @Nullable URI publishUri) {
            try {
                this.outcome(outcome)
                        .endTime(ZonedDateTime.now());
                if (publishUri != null) {
                    this.uri(publishUri.toString());
                }
                // Each call builds a new trace from the current builder state and overwrites
                // trace.json, so a later call replaces an earlier record.
                traceDraft.publishStage(create()).create().toJson(traceJsonOutput);
            } catch (Exception ignore) {
                // Recording the trace is best effort; failures are ignored.
            }
        }

    }
}
