package io.moderne.cli.trace;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paramnames.ParameterNamesModule;
import com.univocity.parsers.common.ParsingContext;
import com.univocity.parsers.common.ResultIterator;
import com.univocity.parsers.csv.CsvParser;
import com.univocity.parsers.csv.CsvParserSettings;
import com.univocity.parsers.csv.CsvWriter;
import com.univocity.parsers.csv.CsvWriterSettings;

import io.moderne.cli.config.ConfigurationDirectory;
import io.moderne.cli.utils.FileUtils;
import io.moderne.cli.utils.GitUtils;
import io.moderne.organizations.RepositoryId;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BinaryOperator;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jspecify.annotations.Nullable;

/**
 * Base class for command execution traces that track the lifecycle of CLI command execution.
 *
 * <p>This class provides serialization of traces to JSON and CSV.
 *
 */
public abstract class CommandTrace {
    /**
     * Represents a stage in command execution that tracks timing and outcome.
     */
    public interface Stage {
        /**
         * Returns the outcome of this stage.
         *
         * @return the stage outcome status
         */
        Outcome getOutcome();

        /**
         * Returns the time when this stage started.
         *
         * @return the start time, or null if the stage hasn't started
         */
        ZonedDateTime getStartTime();

        /**
         * Returns the time when this stage ended.
         *
         * @return the end time, or null if the stage hasn't completed
         */
        ZonedDateTime getEndTime();

        /**
         * Calculates the elapsed time for this stage in milliseconds.
         * This is computed automatically from start and end times and is ignored on JSON deserialization.
         *
         * @return the elapsed time in milliseconds, or 0 if start or end time is null
         */
        @JsonProperty(access = JsonProperty.Access.READ_ONLY)
        default long getElapsedTimeMs() {
            // Both ends must be set; otherwise 0 is returned instead of throwing. Example: start
            // 10:00:00.000 and end 10:00:01.250 give 1250.
            if (getStartTime() != null && getEndTime() != null) {
                // Converting through instants makes the difference independent of the zones the
                // two times carry.
                return getEndTime().toInstant().toEpochMilli() - getStartTime().toInstant().toEpochMilli();
            }
            return 0;
        }
    }

    /**
     * Read once at class load. When no git email is found, the developer column is an empty
     * string.
     */
    private static final String GIT_USER = Objects.toString(GitUtils.findGitEmail(), "");

    /**
         * Locks for coordinating access to CSV files within the same JVM (per-path).
         */
        private static final ConcurrentHashMap<Path, ReentrantLock> JVM_LOCKS =
                        new ConcurrentHashMap<>();

    /**
     * Dates are written as ISO text, not numbers. JSON with properties this class lacks still
     * loads instead of failing.
     */
    private static final ObjectMapper OBJECT_MAPPER;

    static {
        OBJECT_MAPPER = new ObjectMapper()
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .registerModule(new JavaTimeModule())
                .registerModule(new ParameterNamesModule());
    }


    /**
     * Deserializes a CommandTrace from a JSON file.
     *
     * @param path the path to the JSON file
     * @return the deserialized CommandTrace, or null if the file doesn't exist
     */
    @SuppressWarnings("NullAway")
    public static <C extends CommandTrace> @Nullable C fromJson(Path path, Class<C> type) {
        // A missing file yields null; read or parse failures are rethrown unchecked.
        if (Files.exists(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                return OBJECT_MAPPER.<C>readValue(in, type);
            } catch (IOException e) {
                throw new UncheckedIOException("Failed to read CommandTrace from JSON", e);
            }
        }
        return null;
    }

    /**
     * Serializes this CommandTrace to a JSON file.
     * Creates the file if it doesn't exist, or overwrites it if it does.
     *
     * @param path the path where the JSON file should be written
     */
    public void toJson(Path path) {
        // Write to a temporary file first, then perform an atomic move
        try {
            // The temp file sits beside the target, so the move stays within one directory and
            // readers never see a half-written file.
            Path tmp = Files.createTempFile(path.getParent(), path.getFileName().toString(), ".tmp");
            try {
                OBJECT_MAPPER.writeValue(tmp.toFile(), this);
                try {
                    // Readers of path see either the old content or the complete new one.
                    Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // Fallback to non-atomic move if not supported
                    Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (Throwable t) {
                // Any failure, checked or not, removes the temp file first. A failed delete is
                // attached as suppressed so it does not hide the original error.
                try {
                    Files.deleteIfExists(tmp);
                } catch (IOException suppressed) {
                    t.addSuppressed(suppressed);
                }
                // Rethrowing a Throwable compiles because only IOException or unchecked exceptions
                // can reach here.
                throw t;
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to serialize CommandTrace to JSON", e);
        }
    }

    /**
     * Copies trace data from a local trace CSV to the global trace directory,
     * filtering out columns ending with "Log".
     *
     * @param localTraceCsv the source trace CSV
     * @param commandType   the command type
     * @param commandId     the command id used in the file name
     */
    public static void copyToGlobal(Path localTraceCsv, String commandType, String commandId) {
        // There is one file per command id under trace/<commandType>. Reusing an id replaces the
        // earlier file.
        Path globalTraceCsv = ConfigurationDirectory.dotModerne("trace", commandType)
                .resolve("trace-" + commandId + ".csv");

        // Filter out the log columns
        copyTo(
                localTraceCsv,
                globalTraceCsv,
                headerName -> !headerName.endsWith("Log"),
                (headerName, cellValue) -> cellValue
        );
    }

    /**
     * Copies trace data to a target location, filtering columns and
     * transforming cell values.
     *
     * @param localTraceCsv      the source trace CSV
     * @param destinationTraceCsv the destination CSV path where filtered data will be written
     * @param keepColumn         a predicate that determines which columns to keep based on header name
     * @param cellMapping        a function that transforms cell values based on (headerName, cellValue)
     */
    public static void copyTo(Path localTraceCsv, Path destinationTraceCsv, Predicate<String> keepColumn, BinaryOperator<String> cellMapping) {
        // A missing source is a silent no-op, and the destination is left untouched.
        if (!Files.exists(localTraceCsv)) {
            return;
        }

        FileUtils.createDirectoriesIfNotExists(destinationTraceCsv.getParent());

        // First pass: read headers to determine which columns to keep
        FilteredCsvData filteredData = extractFilteredCsvData(localTraceCsv, keepColumn);
        
        // A source with a header line but no data rows also returns here, so no destination file
        // is written.
        if (filteredData == null) {
            return; // Empty or invalid CSV
        }
        
        // Create CSV writer settings
        CsvWriterSettings writerSettings = new CsvWriterSettings();
        writerSettings.setHeaderWritingEnabled(true);
        
        // Opening the writer truncates or creates the destination, so prior content is replaced.
        CsvWriter writer = new CsvWriter(destinationTraceCsv.toFile(), "UTF-8", writerSettings);
        
        try {
            // Write filtered headers
            writer.writeHeaders(filteredData.keepHeaders);
            
            // Second pass: read data rows and write only the columns we want
            CsvParserSettings parserSettings = new CsvParserSettings();
            // With header extraction on, the iterator skips the header line and yields only data
            // rows.
            parserSettings.setHeaderExtractionEnabled(true);
            parserSettings.setLineSeparatorDetectionEnabled(true);
            
            ResultIterator<String[], ParsingContext> dataIterator = new CsvParser(parserSettings)
                    .iterate(localTraceCsv.toFile(), "UTF-8")
                    .iterator();
            
            while (dataIterator.hasNext()) {
                String[] row = dataIterator.next();
                String[] filteredRow = new String[filteredData.keepIndices.size()];
                for (int i = 0; i < filteredData.keepIndices.size(); i++) {
                    int originalIndex = filteredData.keepIndices.get(i);
                    // Short rows are padded. Example: keepIndices [0, 3] and a row of length 2
                    // give a second cell of "".
                    String cellValue = originalIndex < row.length ? row[originalIndex] : "";
                    String headerName = filteredData.keepHeaders.get(i);
                    filteredRow[i] = cellMapping.apply(headerName, cellValue);
                }
                writer.writeRow(filteredRow);
            }
            
            // Stops the parser so the source file is released before the writer closes.
            dataIterator.getContext().stop();
            
        } finally {
            writer.close();
        }
    }

    /**
     * Appends trace data to a target location, filtering columns and
     * transforming cell values.
     *
     * <p>Acquires a lock on the destination file based on its path to enable safe concurrent appends from
     * multiple processes.</p>
     *
     * @param localTraceCsv      the source trace CSV
     * @param destinationTraceCsv the destination CSV path where filtered data will be written
     * @param keepColumn         a predicate that determines which columns to keep based on header name
     * @param cellMapping        a function that transforms cell values based on (headerName, cellValue)
     */
    public static void appendTo(Path localTraceCsv, Path destinationTraceCsv, Predicate<String> keepColumn, BinaryOperator<String> cellMapping) {
        // A missing source is a silent no-op.
        if (!Files.exists(localTraceCsv)) {
            return;
        }

        FileUtils.createDirectoriesIfNotExists(destinationTraceCsv.getParent());

        // First pass: read headers to determine which columns to keep
        FilteredCsvData filteredData = extractFilteredCsvData(localTraceCsv, keepColumn);

        if (filteredData == null) {
            return; // Empty or invalid CSV
        }

        // Acquire both JVM and filesystem level exclusive lock for the entire operation
        Path lockFile = destinationTraceCsv.resolveSibling(destinationTraceCsv.getFileName() + ".lock");
        // Keyed by normalized absolute path, so different spellings of one path share one lock.
        // appendCsv uses the same map and key, so the two exclude each other. FileLock is held per
        // process and throws OverlappingFileLockException on a second lock of the same file in one
        // JVM, so threads must queue here first.
        ReentrantLock jvmLock = JVM_LOCKS.computeIfAbsent(
                lockFile.toAbsolutePath().normalize(),
                k -> new ReentrantLock());
        // Taken before the file lock and released after it in the finally below.
        jvmLock.lock();
        try (FileChannel lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = lockChannel.lock()) {

            // Check existence and emptiness INSIDE lock to avoid race condition
            boolean destinationExists = Files.exists(destinationTraceCsv);
            boolean needsHeader = true;
            boolean isEmpty = false;
            // A size of 0 counts as empty and gets a header.
            if (destinationExists) {
                try {
                    isEmpty = Files.size(destinationTraceCsv) == 0;
                    if (!isEmpty) {
                        // If not empty, validate that headers match
                        validateHeadersMatch(destinationTraceCsv, filteredData.keepHeaders);
                        needsHeader = false;
                    }
                } catch (IOException e) {
                    // If we can't determine, treat as empty to be safe
                    isEmpty = true;
                }
                // The final value is that the header is written only when the existing file is
                // empty or its size could not be read.
                needsHeader = !destinationExists || isEmpty;
            }

            CsvWriter writer;
            CsvWriterSettings writerSettings = new CsvWriterSettings();
            writerSettings.setHeaderWritingEnabled(needsHeader);

            // A new file is created through the File-based writer.
            if (!destinationExists) {
                // File doesn't exist - create new one
                writer = new CsvWriter(destinationTraceCsv.toFile(), "UTF-8", writerSettings);
            } else {
                // File exists - check if we need to add a newline separator
                try {
                    if (!isEmpty) {
                        // Check if file ends with newline
                        long fileSize = Files.size(destinationTraceCsv);
                        if (fileSize > 0) {
                            try (var raf = new RandomAccessFile(destinationTraceCsv.toFile(), "r")) {
                                raf.seek(fileSize - 1);
                                byte lastByte = raf.readByte();
                                
                                // Appended rows must start on a fresh line. A last byte other than
                                // '\n' gets the platform line separator first. Files ending in
                                // "\r\n" already pass.
                                if (lastByte != '\n') {
                                    // File exists, doesn't end with newline - add one
                                    Files.write(destinationTraceCsv,
                                            System.lineSeparator().getBytes(),
                                            StandardOpenOption.APPEND);
                                }
                            }
                        }
                    }
                    
                    // Open for appending
                    writer = new CsvWriter(
                            Files.newBufferedWriter(destinationTraceCsv,
                                    StandardOpenOption.CREATE,
                                    StandardOpenOption.APPEND),
                            writerSettings);
                } catch (IOException e) {
                    throw new UncheckedIOException("Failed to open CSV file for appending", e);
                }
            }

            try {
                // Write headers only if we're writing to a new or empty file
                if (needsHeader) {
                    // The header row is written only for new or empty files.
                    writer.writeHeaders(filteredData.keepHeaders);
                }

                // Second pass: read data rows and write only the columns we want
                CsvParserSettings parserSettings = new CsvParserSettings();
                parserSettings.setHeaderExtractionEnabled(true);
                parserSettings.setLineSeparatorDetectionEnabled(true);

                ResultIterator<String[], ParsingContext> dataIterator = new CsvParser(parserSettings)
                        .iterate(localTraceCsv.toFile(), "UTF-8")
                        .iterator();

                while (dataIterator.hasNext()) {
                    String[] row = dataIterator.next();
                    String[] filteredRow = new String[filteredData.keepIndices.size()];
                    for (int i = 0; i < filteredData.keepIndices.size(); i++) {
                        int originalIndex = filteredData.keepIndices.get(i);
                        String cellValue = originalIndex < row.length ? row[originalIndex] : "";
                        String headerName = filteredData.keepHeaders.get(i);
                        filteredRow[i] = cellMapping.apply(headerName, cellValue);
                    }
                    writer.writeRow(filteredRow);
                }

                dataIterator.getContext().stop();
                // Output is flushed and closed while both locks are still held.
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            // Covers failures opening, locking or closing the lock channel.
            throw new UncheckedIOException("Failed to acquire trace CSV lock", e);
        } finally {
            // The lock file is kept, so every process locks the same file. The JVM lock is
            // released last.
            jvmLock.unlock();
        }
    }

    /**
     * Helper class to store filtered CSV data.
     */
    private static class FilteredCsvData {
        /**
         * keepIndices[i] is the source column of keepHeaders[i]. Both lists have the same length
         * and keep the source order.
         */
        final List<Integer> keepIndices;
        final List<String> keepHeaders;
        
        FilteredCsvData(List<Integer> keepIndices, List<String> keepHeaders) {
            this.keepIndices = keepIndices;
            this.keepHeaders = keepHeaders;
        }
    }

    /**
     * Extracts the headers and determines which columns to keep based on the predicate.
     *
     * @param csvPath the CSV file path
     * @param keepColumn the predicate to determine which columns to keep
     * @return FilteredCsvData with keep indices and headers, or null if empty/invalid
     */
    private static @Nullable FilteredCsvData extractFilteredCsvData(Path csvPath, Predicate<String> keepColumn) {
        CsvParserSettings parserSettings = new CsvParserSettings();
        parserSettings.setHeaderExtractionEnabled(true);
        parserSettings.setLineSeparatorDetectionEnabled(true);

        CsvParser parser = new CsvParser(parserSettings);
        ResultIterator<String[], ParsingContext> rowIterator = parser.iterate(csvPath.toFile(), "UTF-8")
                .iterator();

        try {
            // Returns null when there is no data row, even if a header line exists.
            if (!rowIterator.hasNext()) {
                return null;
            }

            // Skip to first row to trigger header extraction (data row is skipped and will be
            // re-read in second pass)
            rowIterator.next();
            // Headers are available only after the first next() call.
            String[] headers = parser.getContext().headers();
            if (headers == null) {
                return null;
            }

            // Collect which columns to keep
            List<Integer> keepIndices = new ArrayList<>();
            List<String> keepHeaders = new ArrayList<>();
            for (int i = 0; i < headers.length; i++) {
                if (keepColumn.test(headers[i])) {
                    keepIndices.add(i);
                    keepHeaders.add(headers[i]);
                }
            }

            return new FilteredCsvData(keepIndices, keepHeaders);
        } finally {
            // Stopping the parser closes the source file on every path, including early returns.
            rowIterator.getContext().stop();
        }
    }

    /**
     * Validates that the headers in the existing CSV file match the expected headers.
     * Throws an exception if they don't match to prevent writing mismatched data.
     *
     * @param csvPath the CSV file path to validate
     * @param expectedHeaders the headers that should be in the file
     * @throws IllegalStateException if headers don't match
     */
    private static void validateHeadersMatch(Path csvPath, List<String> expectedHeaders) {
        CsvParserSettings parserSettings = new CsvParserSettings();
        parserSettings.setHeaderExtractionEnabled(true);
        parserSettings.setLineSeparatorDetectionEnabled(true);

        CsvParser parser = new CsvParser(parserSettings);
        ResultIterator<String[], ParsingContext> rowIterator = parser.iterate(csvPath.toFile(), "UTF-8")
                .iterator();

        try {
            // Called only for non-zero size. A file holding only a header line also yields no data
            // row and lands here.
            if (!rowIterator.hasNext()) {
                // Empty file - this is a special case
                throw new IllegalStateException(
                    "Cannot append to " + csvPath + ": file appears to be empty but has non-zero size");
            }

            // Read the first data row to trigger header extraction
            rowIterator.next();
            
            String[] existingHeaders = parser.getContext().headers();
            if (existingHeaders == null) {
                throw new IllegalStateException(
                    "Cannot append to " + csvPath + ": unable to read headers from existing file");
            }

            List<String> existingHeadersList = Arrays.asList(existingHeaders);
            // The comparison is order-sensitive and case-sensitive.
            if (!existingHeadersList.equals(expectedHeaders)) {
                throw new IllegalStateException(
                    "Cannot append to " + csvPath + ": headers don't match.\n" +
                    "  Expected: " + expectedHeaders + "\n" +
                    "  Actual:   " + existingHeadersList);
            }
        } finally {
            rowIterator.getContext().stop();
        }
    }

    /**
     * Read a single column from a CSV file using streaming to avoid loading the entire file into memory.
     * The CSV must have a header and use the specified column name.
     *
     * Note: This is single-pass streaming - elements can only be consumed once.
     * Close the stream to stop parsing.
     *
     * @param csvPath the CSV file path
     * @param columnName the name of the column to extract
     * @return a stream of values from the specified column
     */
    public static Stream<String> readCsvColumn(Path csvPath, String columnName) {
        // A missing file yields an empty stream, not an error.
        if (!Files.exists(csvPath)) {
            return Stream.empty();
        }

        try {
            CsvParserSettings settings = new CsvParserSettings();
            settings.setHeaderExtractionEnabled(true);
            settings.setLineSeparatorDetectionEnabled(true);
            // Each row holds only the selected column, so it is read at row[0].
            settings.selectFields(columnName);

            CsvParser parser = new CsvParser(settings);
            ResultIterator<String[], ParsingContext> rowIterator = parser.iterate(csvPath.toFile(), "UTF-8").iterator();

            return StreamSupport.stream(
                        Spliterators.spliteratorUnknownSize(rowIterator, Spliterator.ORDERED), false)
                    .map(row -> row.length > 0 && row[0] != null ? row[0] : "")
                    .onClose(() -> rowIterator.getContext().stop());

        } catch (Throwable e) {
            // Only failures while setting up the stream are wrapped here; errors during
            // consumption surface from the stream itself.
            throw new UncheckedIOException("Failed to read " + csvPath, new IOException("CSV parsing failed", e));
        }
    }

    /**
     * Append the contents of a CommandTrace to a trace CSV file using univocity-parsers.
     *
     * <p>Adds a field 'developer' with the current git user's email.</p>
     *
     * @param traceCsv the target CSV file path
     * @param trace    the CommandTrace to write
     */
    @SuppressWarnings("NullAway")
    public static <C extends CommandTrace> void appendCsv(Path traceCsv, C trace) {
        // Column order is origin, path, branch, developer, followed by the stage and organization
        // columns in field order.
        List<String> headers = new ArrayList<>();
        List<String> values = new ArrayList<>();

        // Add developer field
        headers.add(0, "developer");
        values.add(0, GIT_USER);

        // Only fields declared on the concrete class are read; inherited fields are skipped. The
        // JDK does not guarantee the order of getDeclaredFields, and that order sets the stage
        // column order.
        Field[] fields = trace.getClass().getDeclaredFields();
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers())) {
                continue;
            }
            try {
                if (RepositoryId.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    // A RepositoryId field must be non-null here. Its values go to the front of
                    // the row whatever its position among the fields.
                    RepositoryId repo = (RepositoryId) field.get(trace);
                    headers.add(0, "branch");
                    values.add(0, repo.getBranch() == null ? "" : repo.getBranch());
                    headers.add(0, "path");
                    values.add(0, repo.getPath());
                    headers.add(0, "origin");
                    values.add(0, repo.getOrigin());
                } else if (Stage.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    Stage stage = (Stage) field.get(trace);
                    
                    // Get the field name from @JsonProperty annotation if present, otherwise use the Java field name
                    String stageName;
                    JsonProperty jsonProperty = field.getAnnotation(JsonProperty.class);
                    // A @JsonProperty with an empty value falls back to the Java field name.
                    if (jsonProperty != null && !jsonProperty.value().isEmpty()) {
                        stageName = jsonProperty.value();
                    } else {
                        stageName = field.getName();
                    }
                    
                    // Flatten all Stage fields using reflection with prefixed names
                    Field[] stageFields = field.getType().getDeclaredFields();
                    for (Field stageField : stageFields) {
                        stageField.setAccessible(true);
                        String stageFieldName = stageField.getName();
                        
                        // Prefix with the Stage field name (e.g., "run" + "Outcome" = "runOutcome")
                        String headerName = stageName + Character.toUpperCase(stageFieldName.charAt(0)) + stageFieldName.substring(1);
                        headers.add(headerName);

                        // A null stage still emits one empty cell per field, so headers and values
                        // stay the same length.
                        if (stage == null) {
                            values.add("");
                        } else {
                            try {
                                Object value = stageField.get(stage);
                                if (value == null) {
                                    values.add("");
                                } else if (Path.class.equals(stageField.getType())) {
                                    // Only include paths that exist and have content
                                    Path path = (Path) value;
                                    // Paths to missing or empty files are recorded as "".
                                    if (Files.exists(path) && Files.size(path) > 0) {
                                        values.add(path.toString());
                                    } else {
                                        values.add("");
                                    }
                                } else if (Map.class.equals(stageField.getType())) {
                                    // Serialize maps as JSON
                                    values.add(OBJECT_MAPPER.writeValueAsString(value));
                                } else {
                                    values.add(value.toString());
                                }
                            } catch (IllegalAccessException | IOException e) {
                                // An unreadable value or failed size check becomes "" instead of
                                // aborting the row.
                                values.add("");
                            }
                        }
                    }
                    
                    // Include computed elapsedTimeMs for this stage
                    headers.add(stageName + "ElapsedTimeMs");
                    // The computed column follows the stage's own fields.
                    values.add(stage != null ? String.valueOf(stage.getElapsedTimeMs()) : "");
                } else if (field.getName().equals("org")) {
                    headers.add("organization");
                    field.setAccessible(true);
                    // The "org" field must hold a String. It is written under the header
                    // "organization".
                    values.add((String) field.get(trace));
                }
            } catch (IllegalAccessException ignored) {
            }
        }

        FileUtils.createDirectoriesIfNotExists(traceCsv.getParent());

        // Acquire both JVM and filesystem level exclusive lock for the entire operation
        Path lockFile = traceCsv.resolveSibling(traceCsv.getFileName() + ".lock");
        ReentrantLock jvmLock = JVM_LOCKS.computeIfAbsent(
                lockFile.toAbsolutePath().normalize(),
                k -> new ReentrantLock());
        jvmLock.lock();
        try (FileChannel lockChannel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock lock = lockChannel.lock()) {

            // Check existence and emptiness INSIDE lock to avoid race condition
            boolean isNewFile = !Files.exists(traceCsv);
            boolean isEmpty = false;
            if (!isNewFile) {
                try {
                    // If the size cannot be read, the file is treated as non-empty and no header
                    // is written.
                    isEmpty = Files.size(traceCsv) == 0;
                } catch (IOException ignore) {
                }
            }
            boolean needsHeader = isNewFile || isEmpty;

            CsvWriter writer;
            CsvWriterSettings settings = new CsvWriterSettings();
            // Header writing stays off in the settings because the header is written explicitly
            // below. Unlike appendTo, existing headers are not checked.
            settings.setHeaderWritingEnabled(false);

            if (isNewFile) {
                // File doesn't exist - create new one
                writer = new CsvWriter(traceCsv.toFile(), "UTF-8", settings);
            } else {
                // File exists - open for appending
                try {
                    writer = new CsvWriter(
                            Files.newBufferedWriter(traceCsv,
                                    StandardOpenOption.CREATE,
                                    StandardOpenOption.APPEND),
                            settings);
                } catch (IOException e) {
                    throw new UncheckedIOException("Failed to open CSV file for appending", e);
                }
            }

            try {
                // Header and row are written under both locks, so rows from concurrent callers do
                // not interleave.
                if (needsHeader && !headers.isEmpty()) {
                    writer.writeHeaders(headers);
                }
                if (!values.isEmpty()) {
                    writer.writeRow(values);
                }
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Failed to acquire trace CSV lock", e);
        } finally {
            jvmLock.unlock();
        }
    }


}
