/*
 * Writes an organization tree and its repositories as CSV, one row per repository. The public
 * toCsv overloads all end in the Writer version. That version first scans the whole tree to decide
 * which columns exist: optional fields, alternate URI counts, materialized columns with a
 * non-empty value, and organization-name columns. It then writes the metadata comments and the
 * header. toCsvRecursive walks the tree parent-first and adds each row's cells in exactly the
 * order of that header. The registered materialized accessors and metadata stay on the writer and
 * are reused by every call.
 */
package io.moderne.organizations;

import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;

public class OrganizationWriter<M> {
    /**
     * Accessors keyed by column name, in registration order; registering the same name again
     * replaces its accessor but keeps its position.
     */
    private final Map<String, Function<M, @Nullable String>> materializedColumns = new LinkedHashMap<>();
    /**
     * Each entry becomes one comment line ahead of the header; a repeated key overwrites the value
     * but keeps its first position.
     */
    private final Map<String, String> metadata = new LinkedHashMap<>();

    /**
     * Include a materialized CSV column whenever at least one
     * record has a non-empty value.
     *
     * @param column The materialized CSV column name.
     * @param value  The accessor of the corresponding value from the materialized field.
     * @return This writer.
     */
    public OrganizationWriter<M> materializedColumn(String column, Function<M, @Nullable String> value) {
        this.materializedColumns.put(column, value);
        return this;
    }

    public OrganizationWriter<M> metadata(String key, String value) {
        this.metadata.put(key, value);
        return this;
    }

    /**
     * Renders into a StringWriter, so the whole CSV is held in memory.
     */
    public @Language("csv") String toCsv(Organization<M> org) {
        StringWriter sw = new StringWriter();
        toCsv(org, sw);
        return sw.toString();
    }

    public void toCsv(Organization<M> org, Path reposCsv) {
        // CREATE plus TRUNCATE_EXISTING overwrites an existing file from its start rather than
        // appending; I/O failures, including those on close, surface as UncheckedIOException.
        try (BufferedWriter writer = Files.newBufferedWriter(reposCsv, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            toCsv(org, writer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void toCsv(Organization<M> org, Writer writer) {
        CsvWriterSettings settings = new CsvWriterSettings();
        // A fixed "\n" separator keeps output independent of the platform line separator, and '#'
        // is the comment marker used by the metadata lines.
        settings.getFormat().setLineSeparator("\n");
        settings.getFormat().setComment('#');

        CsvWriter csv = new CsvWriter(writer, settings);
        try {
            for (Map.Entry<String, String> entry : metadata.entrySet()) {
                // With '#' as the comment character, metadata("team", "core") gives a line reading
                // "# @team core".
                csv.commentRow(" @" + entry.getKey() + " " + entry.getValue());
            }

            List<String> headers = new ArrayList<>();
            headers.add("origin");
            headers.add("path");
            headers.add("cloneUrl");

            // Alternate clone URL columns are sized to the longest list anywhere in the tree;
            // repositories with fewer alternates get blank cells.
            int maxAlternateUriCount = maxAlternateUriCount(org);
            for (int i = 0; i < maxAlternateUriCount; i++) {
                headers.add("alternateCloneUrl" + (i + 1));
            }
            int maxAlternatePublishUriCount = maxAlternatePublishUriCount(org);
            // A TreeSet orders enum constants by declaration order, so optional headers follow the
            // enum no matter which repository used them first.
            Set<OptionalColumn> optionalColumns = usedOptionalColumns(org, new TreeSet<>());
            for (OptionalColumn column : optionalColumns) {
                if (column == OptionalColumn.BRANCH) {
                    // Branch goes in at index 2, between path and cloneUrl, which is where
                    // toCsvRecursive writes it.
                    headers.add(2, column.getName());
                } else {
                    headers.add(column.getName());
                    // These columns exist only when some repository has a primary publication URI,
                    // and the row writer adds them at the same point, keeping cells aligned.
                    if (column == OptionalColumn.PUBLICATION_URI) {
                        for (int i = 0; i < maxAlternatePublishUriCount; i++) {
                            headers.add("alternatePublishUri" + (i + 1));
                        }
                    }
                }
            }
            // The set's order is the order in which columns are first found with a value during
            // the depth-first scan, not registration order; rows iterate this same set.
            Set<String> materializedColumnsWithAtLeastOneValue = usedMaterializedColumns(org, new LinkedHashSet<>());
            headers.addAll(materializedColumnsWithAtLeastOneValue);

            // Example: depth 1 and maximum descendant depth 2 give 4 columns, org1 through org4.
            int orgColumns = org.getMaxDescendentDepth() + org.getDepth() + 1;

            for (int i = 1; i <= orgColumns; i++) {
                headers.add("org" + i);
            }

            csv.writeHeaders(headers);
            toCsvRecursive(csv, org, optionalColumns, materializedColumnsWithAtLeastOneValue, orgColumns, maxAlternateUriCount, maxAlternatePublishUriCount);
        } finally {
            // Closing in finally releases the CSV writer even when writing a row throws.
            csv.close();
        }
    }

    /**
     * Rows for this organization's repositories come before any child's rows, giving a pre-order
     * listing; every column choice comes from toCsv, and each cell added here must match that
     * header order.
     */
    private void toCsvRecursive(CsvWriter csv, Organization<M> organization, Set<OptionalColumn> optionalColumns, Set<String> optionalMaterializedColumns, int orgColumns, int
            maxAlternateCloneUrls, int maxAlternatePublishUris) {
        for (RepositorySpec<M> repository : organization.getRepositories()) {
            List<String> row = new ArrayList<>();
            row.add(repository.getId().getOrigin());
            row.add(repository.getId().getPath());

            if (optionalColumns.contains(OptionalColumn.BRANCH)) {
                // A null branch becomes an empty cell, so rows keep the same width once the branch
                // column exists.
                row.add(repository.getId().getBranch() == null ? "" : repository.getId().getBranch());
            }
            row.add(repository.getCloneUri());

            // Pads to the tree-wide maximum: with a maximum of 2 and one alternate, the cells are
            // that alternate and then "".
            for (int i = 0; i < maxAlternateCloneUrls; i++) {
                List<String> alternates = repository.getAlternateCloneUris();
                row.add(i < alternates.size() ? alternates.get(i) : "");
            }

            for (OptionalColumn column : optionalColumns) {
                String value;
                switch (column) {
                    case BRANCH:
                        // This continue advances the enclosing for loop, skipping BRANCH because
                        // it was already written before cloneUrl.
                        continue;
                    case CHANGESET:
                        value = repository.getChangeset();
                        break;
                    case JAVA:
                        value = repository.getIngestSpec().getJava();
                        break;
                    case JVM_OPTS:
                        value = repository.getIngestSpec().getJvmOpts();
                        break;
                    case MAVEN_ARGS:
                        value = repository.getIngestSpec().getMavenArgs();
                        break;
                    case GRADLE_ARGS:
                        value = repository.getIngestSpec().getGradleArgs();
                        break;
                    case NODE_OPTIONS:
                        value = repository.getIngestSpec().getNodeOptions();
                        break;
                    case NODE_VERSION:
                        value = repository.getIngestSpec().getNodeVersion();
                        break;
                    case PUBLICATION_URI:
                        URI remoteUri = repository.getPublication().getRemoteUri();
                        value = remoteUri == null ? null : remoteUri.toString();
                        break;
                    case PUBLISHED:
                        Instant published = repository.getPublication().getPublished();
                        value = published == null ? null : published.toString();
                        break;
                    default:
                        // Every constant has a case, so this is reached only if a constant is
                        // added without one.
                        throw new IllegalArgumentException();
                }
                // Null becomes an empty cell; unlike materialized columns, an empty but non-null
                // value still makes an optional column appear.
                row.add(value == null ? "" : value);
                if (column == OptionalColumn.PUBLICATION_URI) {
                    for (int i = 0; i < maxAlternatePublishUris; i++) {
                        List<URI> alternates = repository.getPublication().getAlternateRemoteUris();
                        row.add(i < alternates.size() ? alternates.get(i).toString() : "");
                    }
                }
            }

            for (String column : optionalMaterializedColumns) {
                // The accessor runs again for each row, and a null result becomes an empty cell.
                String value = materializedColumns.get(column).apply(repository.getMaterialized());
                row.add(value == null ? "" : value);
            }

            // Left padding pushes the names to the end of the row; for example, orgColumns 4 at
            // depth 1 adds 2 empty cells.
            for (int i = 0; i < orgColumns - organization.getDepth() - 1; i++) {
                row.add("");
            }

            Organization<?> current = organization;
            // Names go innermost first, following parents until there is none or the organization
            // with id "ε" is reached; that one is not written.
            while (current != null && !Objects.requireNonNull(current).getId().equals("ε")) {
                row.add(current.getName());
                current = current.getParent();
            }

            csv.writeRow(row.toArray(new String[0]));
        }

        for (Organization<M> child : organization.getChildren()) {
            toCsvRecursive(csv, child, optionalColumns, optionalMaterializedColumns, orgColumns, maxAlternateCloneUrls, maxAlternatePublishUris);
        }
    }

    /**
     * A column is added once some repository yields a non-null, non-empty value for it, and after
     * that it is not evaluated again.
     */
    private Set<String> usedMaterializedColumns(Organization<M> org, Set<String> usedColumns) {
        for (RepositorySpec<M> repository : org.getRepositories()) {
            for (Map.Entry<String, Function<M, @Nullable String>> column : materializedColumns.entrySet()) {
                if (!usedColumns.contains(column.getKey())) {
                    String value = column.getValue().apply(repository.getMaterialized());
                    if (value != null && !value.isEmpty()) {
                        usedColumns.add(column.getKey());
                    }
                }
            }
        }
        for (Organization<M> child : org.getChildren()) {
            // Once every registered column has been found, nothing more can be added, so the
            // children are skipped.
            if (usedColumns.size() != this.materializedColumns.size()) {
                usedMaterializedColumns(child, usedColumns);
            }
        }
        return usedColumns;
    }

    /**
     * Collects optional columns that have a non-null value anywhere in the tree, returning early
     * once every constant is present and skipping the remaining repositories and children.
     */
    private Set<OptionalColumn> usedOptionalColumns(Organization<?> org, Set<OptionalColumn> usedColumns) {
        for (RepositorySpec<?> repository : org.getRepositories()) {
            IngestSpec ingest = repository.getIngestSpec();

            if (repository.getId().getBranch() != null) {
                usedColumns.add(OptionalColumn.BRANCH);
            }
            if (repository.getChangeset() != null) {
                usedColumns.add(OptionalColumn.CHANGESET);
            }
            if (ingest.getJava() != null) {
                usedColumns.add(OptionalColumn.JAVA);
            }
            if (ingest.getJvmOpts() != null) {
                usedColumns.add(OptionalColumn.JVM_OPTS);
            }
            if (ingest.getMavenArgs() != null) {
                usedColumns.add(OptionalColumn.MAVEN_ARGS);
            }
            if (ingest.getGradleArgs() != null) {
                usedColumns.add(OptionalColumn.GRADLE_ARGS);
            }
            if (ingest.getNodeOptions() != null) {
                usedColumns.add(OptionalColumn.NODE_OPTIONS);
            }
            if (ingest.getNodeVersion() != null) {
                usedColumns.add(OptionalColumn.NODE_VERSION);
            }
            if (repository.getPublication().getRemoteUri() != null) {
                usedColumns.add(OptionalColumn.PUBLICATION_URI);
            }
            if (repository.getPublication().getPublished() != null) {
                usedColumns.add(OptionalColumn.PUBLISHED);
            }

            if (usedColumns.size() == OptionalColumn.values().length) {
                return usedColumns;
            }
        }

        for (Organization<?> child : org.getChildren()) {
            usedOptionalColumns(child, usedColumns);
        }

        return usedColumns;
    }

    /**
     * The longest alternate clone URI list in this organization and its descendants; 0 when there
     * are none, which yields no alternate columns.
     */
    private int maxAlternateUriCount(Organization<?> org) {
        int max = 0;
        for (RepositorySpec<?> repository : org.getRepositories()) {
            max = Math.max(max, repository.getAlternateCloneUris().size());
        }

        for (Organization<?> child : org.getChildren()) {
            max = Math.max(max, maxAlternateUriCount(child));
        }

        return max;
    }

    /**
     * The same search, over alternate publication URIs.
     */
    private int maxAlternatePublishUriCount(Organization<?> org) {
        int max = 0;
        for (RepositorySpec<?> repository : org.getRepositories()) {
            max = Math.max(max, repository.getPublication().getAlternateRemoteUris().size());
        }

        for (Organization<?> child : org.getChildren()) {
            max = Math.max(max, maxAlternatePublishUriCount(child));
        }

        return max;
    }

    @Getter
    @RequiredArgsConstructor
    private enum OptionalColumn {
        BRANCH("branch"),
        CHANGESET("changeset"),
        JAVA("java"),
        JVM_OPTS("jvmOpts"),
        MAVEN_ARGS("mavenArgs"),
        GRADLE_ARGS("gradleArgs"),
        NODE_OPTIONS("nodeOptions"),
        NODE_VERSION("nodeVersion"),
        PUBLICATION_URI("publishUri"),
        PUBLISHED("published");

        private final String name;
    }
}
