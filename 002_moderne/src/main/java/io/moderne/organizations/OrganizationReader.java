/*
 * Builds an Organization tree of RepositorySpec entries from CSV text. Input is first rewritten to
 * LF line endings, and the delimiter is detected among comma, tab and semicolon. The first
 * non-empty row is the header: each cell maps to a Column, or to MATERIALIZED when a column of
 * that name was registered through materialization. Each later row becomes a RepositorySpec under
 * the nested organizations named by its org columns, and those nodes are reused through a
 * per-parse cache keyed by the parent node. Comments of the form "@key value" become metadata on
 * the WithMetadata instance. Call materialization before fromCsv, because headers are classified
 * against the registered columns at parse time.
 */
package io.moderne.organizations;

import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Value;

import org.intellij.lang.annotations.Language;
import org.jspecify.annotations.Nullable;
import org.dorlerio.internal.StringUtils;
import org.dorlerio.marker.GitProvenance;

@RequiredArgsConstructor
public class OrganizationReader<M> {
    /**
     * Stays null until materialization is called; while null, no header is classified as
     * MATERIALIZED and every repository's materialized value is null.
     */
    private @Nullable MaterializationReader materializationReader;

    /**
     * Each call returns a new, empty metadata map. The fromCsv shortcuts below drop their
     * instance, so metadata can only be read by keeping the object returned here.
     */
    public WithMetadata withMetadata() {
        return new WithMetadata();
    }

    public Organization<M> fromCsv(@Language("csv") String reposCsv) {
        return withMetadata().fromCsv(reposCsv);
    }

    public Organization<M> fromCsv(Path reposCsv) {
        return withMetadata().fromCsv(reposCsv);
    }

    public Organization<M> fromCsv(InputStream reposCsv) {
        return withMetadata().fromCsv(reposCsv);
    }

    public Organization<M> fromCsv(Reader reposCsv) {
        return withMetadata().fromCsv(reposCsv);
    }

    /**
     * The identity function registers no extra columns, so only initialValue sets the materialized
     * value.
     */
    public OrganizationReader<M> materialization(BiFunction<Organization<M>, RepositorySpec<M>, @Nullable M> initialValue) {
        return materialization(initialValue, row -> row);
    }

    /**
     * @param initialValue A function that takes the parent organization and a repository spec and returns
     *                     the initial value of the materialized column for that row. If you do not
     *                     have anything to materialize directly from the parent organization or repo spec,
     *                     you can provide a function that returns null.
     * @param row          A function that takes a MaterializationReader and returns the MaterializationReader.
     *                     This is where bindings for additional non-standard columns can be defined in the form
     *                     of a function (M, String) -> M that sets that value on the materialized object.
     * @return The updated OrganizationReader.
     */
    public OrganizationReader<M> materialization(BiFunction<Organization<M>, RepositorySpec<M>, @Nullable M> initialValue,
                                                 UnaryOperator<MaterializationReader> row) {
        // Replaces any earlier reader, so columns registered by a previous call are lost; the
        // change applies to every later parse through this OrganizationReader.
        materializationReader = row.apply(new MaterializationReader(initialValue));
        return this;
    }

    @RequiredArgsConstructor
    public class MaterializationReader {
        /**
         * Called once per repository row, before any column setter, with the organization the
         * repository was just added to.
         */
        private final BiFunction<Organization<M>, RepositorySpec<M>, @Nullable M> initialValue;
        /**
         * Keys are compared with the trimmed header text; registering the same name twice keeps
         * only the later setter.
         */
        private final Map<String, BiFunction<M, String, M>> columns = new LinkedHashMap<>();

        public MaterializationReader column(String column, BiFunction<M, String, M> value) {
            columns.put(column, value);
            return this;
        }
    }

    @Getter
    public class WithMetadata {
        private final Map<String, String> metadata = new LinkedHashMap<>();
        /**
         * Identity keys make the lookup depend on which node object is the parent, not on
         * Organization equality; the map is emptied after every parse.
         */
        private final Map<Organization<M>, Map<String, Organization<M>>> childrenByNameCache = new IdentityHashMap<>();

        public Organization<M> fromCsv(@Language("csv") String reposCsv) {
            return fromCsv(new StringReader(reposCsv));
        }

        public Organization<M> fromCsv(Path reposCsv) {
            try {
                return fromCsv(Files.newBufferedReader(reposCsv));
            } catch (IOException e) {
                // Only failures while opening the file are wrapped here; errors later in parsing
                // surface from the Reader overload.
                throw new IllegalArgumentException("Unable to read from CSV", e);
            }
        }

        public Organization<M> fromCsv(InputStream reposCsv) {
            // InputStreamReader without a charset decodes with the platform default charset.
            return fromCsv(new InputStreamReader(reposCsv));
        }

        public Organization<M> fromCsv(Reader reposCsv) {
            // Normalizing before the parser sees the text means it only ever meets LF line
            // endings.
            Reader normalizedReader = new LineEndingNormalizingReader(reposCsv);
            CsvParserSettings settings = new CsvParserSettings();
            settings.setLineSeparatorDetectionEnabled(true);
            settings.setCommentCollectionEnabled(true);
            // Header extraction is off because the loop below reads the header row itself, to
            // classify each column and to skip leading empty rows.
            settings.setHeaderExtractionEnabled(false);
            settings.setNullValue("");
            settings.setDelimiterDetectionEnabled(true, ',', '\t', ';');

            CsvParser parser = new CsvParser(settings);
            parser.beginParsing(normalizedReader);

            try {
                Organization<M> root = Organization.root();

                List<NamedColumn> headers = null;
                int line = 0;

                @Nullable
                String[] row;
                while ((row = parser.parseNext()) != null) {
                    line++;

                    // These are the comments the parser collected before this row; clearing them
                    // ensures each comment is turned into metadata only once.
                    if (!parser.getContext().comments().isEmpty()) {
                        for (String comment : parser.getContext().comments().values()) {
                            if (comment.trim().startsWith("@")) {
                                // For example, the comment "@owner team a" stores key "owner" with
                                // value "team a", while "@flag" has only one part and is ignored.
                                String[] parts = comment.trim().substring(1).split(" ", 2);
                                if (parts.length == 2) {
                                    metadata.put(parts[0], parts[1]);
                                }
                            }
                        }
                        parser.getContext().comments().clear();
                    }

                    // Skip truly empty lines
                    if (row.length == 0 || (row.length == 1 && row[0] == null)) {
                        continue;
                    }

                    if (headers == null) {
                        headers = new ArrayList<>();
                        for (String headerName : row) {
                            if (headerName != null) {
                                headerName = headerName.trim();
                                // A registered materialized name wins over a built-in one, so a
                                // header "branch" registered as a column feeds the materialized
                                // value instead of the branch.
                                if (materializationReader != null && materializationReader.columns.containsKey(headerName)) {
                                    headers.add(new NamedColumn(Column.MATERIALIZED, headerName));
                                } else {
                                    headers.add(new NamedColumn(Column.fromString(headerName), headerName));
                                }
                            }
                        }

                        // For example, headers "org,branch" give the message "...cloneUrl. Found
                        // columns: org, branch"; a header row with no named cells gives no suffix.
                        if (headers.stream().noneMatch(h -> h.getColumn() == Column.CLONE_URL)) {
                            String found = headers.stream()
                                    .map(NamedColumn::getHeaderName)
                                    .reduce((a, b) -> a + ", " + b)
                                    .map(s -> ". Found columns: " + s)
                                    .orElse("");
                            throw new IllegalArgumentException("CSV file is missing required column: cloneUrl" + found);
                        }
                    } else {
                        readRepository(row, root, headers, line);
                    }
                }

                // Comments after the last row, or in a file with no rows, are consumed here, as no
                // further row reaches the loop above.
                for (String comment : parser.getContext().comments().values()) {
                    if (comment.trim().startsWith("@")) {
                        String[] parts = comment.trim().substring(1).split(" ", 2);
                        if (parts.length == 2) {
                            metadata.put(parts[0], parts[1]);
                        }
                    }
                }

                // When there's exactly one top-level child and no repos at the unnamed-root level,
                // unwrap the synthetic root so consumers get the actual organization tree directly.
                if (root.getChildren().size() == 1 && root.getRepositories().isEmpty()) {
                    return root.getChildren().iterator().next();
                }
                return root;
            } finally {
                // Emptying the cache means a later parse on this instance builds new organization
                // nodes instead of attaching to nodes from this one.
                parser.stopParsing();
                childrenByNameCache.clear();
            }
        }

        @SuppressWarnings("NullAway")
        private void readRepository(@Nullable String[] row,
                                    Organization<M> root,
                                    List<NamedColumn> headers,
                                    int line) {
            String cloneUri = null;
            String branch = null;
            String changeset = null;
            String origin = null;
            String path = null;
            String javaVersion = null;
            String jvmOpts = null;
            String mavenArgs = null;
            String gradleArgs = null;
            String nodeOptions = null;
            String nodeVersion = null;
            String gradleVersion = null;
            String publishUri = null;
            String published = null;
            List<String> orgs = new ArrayList<>();
            List<String> alternateCloneUris = new ArrayList<>();
            List<String> alternatePublishUris = new ArrayList<>();
            Map<BiFunction<M, String, M>, String> materializationColumnValues = new LinkedHashMap<>();

            // Cells beyond the headers are ignored, and a short row leaves the remaining fields
            // null.
            for (int i = 0; i < row.length && i < headers.size(); i++) {
                String value = row[i];
                // Blank cells become null, so they count as absent, both in the checks below and
                // in the repeatable columns.
                if (value != null) {
                    value = value.trim();
                    if (StringUtils.isBlank(value)) {
                        value = null;
                    }
                }
                NamedColumn column = headers.get(i);
                // UNKNOWN has no case, so its cells are dropped.
                switch (column.getColumn()) {
                    case CLONE_URL:
                        cloneUri = value;
                        break;
                    case ALTERNATE_CLONE_URL:
                        if (value != null) {
                            alternateCloneUris.add(value);
                        }
                        break;
                    case ORG:
                        if (value != null) {
                            // Each value goes to the front, so the rightmost org column becomes
                            // the top level. For example, org1=team, org2=dept, org3=company gives
                            // [company, dept, team], and the repository is placed under company,
                            // then dept, then team.
                            orgs.add(0, value);
                        }
                        break;
                    case BRANCH:
                        branch = value;
                        break;
                    case CHANGESET:
                        changeset = value;
                        break;
                    case ORIGIN:
                        origin = value;
                        break;
                    case PATH:
                        path = value;
                        break;
                    case JAVA:
                        javaVersion = value;
                        break;
                    case MAVEN_ARGS:
                        mavenArgs = value;
                        break;
                    case GRADLE_ARGS:
                        gradleArgs = value;
                        break;
                    case JVM_OPTS:
                        jvmOpts = value;
                        break;
                    case NODE_OPTIONS:
                        nodeOptions = value;
                        break;
                    case NODE_VERSION:
                        nodeVersion = value;
                        break;
                    case GRADLE_VERSION:
                        gradleVersion = value;
                        break;
                    case PUBLICATION_URI:
                        publishUri = value;
                        break;
                    case ALTERNATE_PUBLISH_URI:
                        if (value != null) {
                            alternatePublishUris.add(value);
                        }
                        break;
                    case PUBLISHED:
                        published = value;
                        break;
                    case MATERIALIZED:
                        if (value != null) {
                            // The setter registered for this header is the key, and its value is
                            // applied after initialValue below.
                            materializationColumnValues.put(Objects.requireNonNull(materializationReader).columns.get(column.getHeaderName()), value);
                        }
                        break;
                }
            }

            // Checked after the loop because the cloneUrl column may come at any position in the
            // header.
            if (cloneUri == null) {
                throw new IllegalArgumentException(String.format("Line %d is missing a value for 'cloneUrl'", line));
            }
            if (changeset != null && branch == null) {
                throw new IllegalArgumentException(String.format("Line %d is missing a value for 'branch' when 'changeset' is specified", line));
            }

            // When either value is missing, both are taken from the GitProvenance built from the
            // clone URL, branch and changeset, so a supplied origin without a path is replaced.
            if (origin == null || path == null) {
                GitProvenance gitProvenance = new GitProvenance(UUID.randomUUID(), cloneUri, branch, changeset, null, null, null);
                origin = gitProvenance.getRepositoryOrigin();
                path = gitProvenance.getRepositoryPath();
            }

            Organization<M> organization = computeOrganization(root, orgs);

            // URI.create throws IllegalArgumentException for a malformed publish URI, aborting the
            // whole parse.
            RepositorySpec<M> repositorySpec = new RepositorySpec<>(
                    cloneUri,
                    alternateCloneUris,
                    new RepositoryId(Objects.requireNonNull(origin), Objects.requireNonNull(path), branch),
                    changeset,
                    new IngestSpec(javaVersion, jvmOpts, mavenArgs, gradleArgs, nodeOptions, nodeVersion, gradleVersion),
                    new Publication(
                            publishUri == null ? null : URI.create(publishUri),
                            alternatePublishUris.stream().map(URI::create).collect(Collectors.toList()),
                            parsePublished(published, line)
                    ),
                    null
            );
            organization.getRepositories().add(repositorySpec);

            // The repository is already attached to its organization when initialValue runs.
            M materialized = materializationReader == null ?
                    null :
                    materializationReader.initialValue.apply(organization, repositorySpec);

            // Setters run in header order, each receiving the previous result; when initialValue
            // returns null, the first setter receives null.
            for (Map.Entry<BiFunction<M, String, M>, String> column : materializationColumnValues.entrySet()) {
                materialized = column.getKey().apply(materialized, column.getValue());
            }
            repositorySpec.setMaterialized(materialized);
        }

        private Organization<M> computeOrganization(Organization<M> root, List<String> orgs) {
            Organization<M> o = root;
            for (String name : orgs) {
                // One name map per parent, so equal names under different parents give distinct
                // nodes, while a name repeated under the same parent reuses its node.
                Map<String, Organization<M>> childrenByName = childrenByNameCache.computeIfAbsent(o, k -> new HashMap<>());
                Organization<M> existing = childrenByName.get(name);
                if (existing != null) {
                    o = existing;
                } else {
                    Organization<M> child = new Organization<>(
                            null,
                            name,
                            false,
                            o,
                            new TreeSet<>(),
                            new TreeSet<>()
                    );
                    o.getChildren().add(child);
                    childrenByName.put(name, child);
                    o = child;
                }
            }
            return o;
        }

        /**
         * Instant.parse accepts only a full ISO-8601 instant, so a date without a time or offset
         * is rejected with the row number in the message.
         */
        private @Nullable Instant parsePublished(@Nullable String published, int line) {
            if (published == null) {
                return null;
            }
            try {
                return Instant.parse(published);
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException(
                        String.format("Line %d: invalid 'published' timestamp '%s' (expected ISO-8601 like '2025-01-15T10:30:00Z')",
                                line, published),
                        e);
            }
        }
    }

    /**
     * Reader wrapper that replaces CR+LF with LF and bare CR with LF.
     */
    private static class LineEndingNormalizingReader extends Reader {
        private final Reader in;
        /**
         * -1 means nothing is pending; otherwise it holds the character read just after a lone CR,
         * to be returned on the next read.
         */
        private int bufferedChar = -1;

        LineEndingNormalizingReader(Reader in) {
            this.in = in;
        }

        @Override
        public int read() throws IOException {
            if (bufferedChar != -1) {
                int result = bufferedChar;
                bufferedChar = -1;
                return result;
            }
            int ch = in.read();
            // For example, "a\r\nb" yields a, LF, b; "a\rb" yields a, LF, then b from the buffer;
            // a CR at the very end yields LF, then end of input.
            if (ch == '\r') {
                int next = in.read();
                if (next == '\n') {
                    return '\n';
                }
                bufferedChar = next;
                return '\n';
            }
            return ch;
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            // Goes through read() one character at a time, so a pending buffered character comes
            // first; it returns -1 only when nothing was read.
            int count = 0;
            for (int i = 0; i < len; i++) {
                int ch = read();
                if (ch == -1) {
                    return count == 0 ? -1 : count;
                }
                cbuf[off + i] = (char) ch;
                count++;
            }
            return count;
        }

        @Override
        public void close() throws IOException {
            in.close();
        }
    }

    /**
     * Keeps the trimmed header text alongside its Column, because materialized setters are looked
     * up by that text.
     */
    @Value
    private static class NamedColumn {
        Column column;
        String headerName;
    }

    @RequiredArgsConstructor
    private enum Column {
        CLONE_URL("cloneUrl"),
        ALTERNATE_CLONE_URL("alternateCloneUrl"),
        ORG("org"),
        BRANCH("branch"),
        CHANGESET("changeset"),
        ORIGIN("origin"),
        PATH("path"),
        JAVA("java"),
        MAVEN_ARGS("mavenArgs"),
        GRADLE_ARGS("gradleArgs"),
        JVM_OPTS("jvmOpts"),
        NODE_OPTIONS("nodeOptions"),
        NODE_VERSION("nodeVersion"),
        GRADLE_VERSION("gradleVersion"),
        PUBLICATION_URI("publishUri"),
        ALTERNATE_PUBLISH_URI("alternatePublishUri"),
        PUBLISHED("published"),
        MATERIALIZED("_materialized"),
        UNKNOWN("_unknown");

        private final String columnName;

        /**
         * Prefix checks come first and ignore case, so headers such as "Org2" or
         * "alternateCloneUrl3" map to the repeatable columns. Other names must match exactly,
         * ignoring case: "CLONEURL" gives CLONE_URL, and an unlisted name like "notes" gives
         * UNKNOWN.
         */
        public static Column fromString(String key) {
            if (key.toLowerCase().startsWith("org")) {
                return ORG;
            }
            if (key.toLowerCase().startsWith("alternatecloneurl")) {
                return ALTERNATE_CLONE_URL;
            }
            if (key.toLowerCase().startsWith("alternatepublishuri")) {
                return ALTERNATE_PUBLISH_URI;
            }
            for (Column column : values()) {
                if (column.columnName.equalsIgnoreCase(key)) {
                    return column;
                }
            }
            return UNKNOWN;
        }
    }
}
