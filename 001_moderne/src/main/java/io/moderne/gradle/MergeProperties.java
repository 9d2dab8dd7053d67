/*
 * Gradle task that merges several Java properties files into one output file. Callers register
 * inputs with from and the destination with to, which must be set before run executes. run reads
 * the inputs in registration order into one Properties map. A file with an astWeight key has each
 * of its values added as a long to the earlier value for that key, while other files overwrite
 * earlier keys. The merged map is written without the timestamp line that Properties.store emits.
 */
package io.moderne.gradle;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.gradle.api.DefaultTask;
import org.gradle.api.tasks.InputFiles;
import org.gradle.api.tasks.OutputFile;
import org.gradle.api.tasks.TaskAction;

public class MergeProperties extends DefaultTask {
    /**
     * Kept in the order of from calls, which decides which value wins on overwrite; a file listed
     * twice is read twice.
     */
    List<File> inputProperties = new ArrayList<>();
    private File output;

    @OutputFile
    public File getOutput() {
        return output;
    }

    @InputFiles
    List<File> getInputProperties() {
        return inputProperties;
    }

    MergeProperties from(File... files) {
        // Appends rather than replaces, so repeated calls accumulate inputs.
        inputProperties.addAll(Arrays.asList(files));
        return this;
    }

    MergeProperties to(File outputProperties) {
        this.output = outputProperties;
        return this;
    }

    @TaskAction
    void run() {
        File parentDir = this.output.getParentFile();
        // Creates missing directories so opening the output stream below does not fail.
        if(!parentDir.exists()) {
            parentDir.mkdirs();
        }
        Properties props = new Properties();
        for (File propsPath : getInputProperties()) {
            Properties fileProperties = new Properties();
            try (InputStream is = Files.newInputStream(propsPath.toPath())) {
                fileProperties.load(is);

                // files with an astWeight entry are a special case
                // we add these up to generate a proper count
                if(fileProperties.containsKey("astWeight")) {
                    Set<Object> keys = fileProperties.keySet();
                    for (Object maybeKey : keys) {
                        if(maybeKey instanceof String) {
                            String key = (String) maybeKey;
                            // Every value in a weighted file must parse as a long, including a key
                            // an earlier plain file set, or NumberFormatException aborts the task;
                            // astWeight=3 followed by astWeight=4 yields 7.
                            long current = props.containsKey(key) ? Long.parseLong(((String) props.get(key))) : 0L;
                            long sum = current + Long.parseLong((String) fileProperties.get(key));
                            props.put(key, Long.toString(sum));
                        }
                    }
                } else {
                    // where all other entries can be overwritten

                    props.putAll(fileProperties);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // The entries are stored into a buffer first so the leading comment line can be cut before
        // anything reaches the file.
        try (StringWriter sw = new StringWriter();
             PrintWriter os = new PrintWriter(Files.newOutputStream(this.output.toPath()))) {
            props.store(sw, null);

            // This is to remove the date comment line written by Properties.store
            String propsText = sw.toString();
            // With a null comment, store writes only the date line first, so dropping everything
            // through the first newline leaves just the entries.
            propsText = propsText.substring(propsText.indexOf('\n') + 1);
            os.print(propsText);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
