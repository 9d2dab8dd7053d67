/*
 * Builds a parsing execution context whose listener reports parser events to a progress bar. Three
 * overloads fill in defaults and call the four-argument build: a no-op error consumer and no extra
 * listener. The context also gets a Java parser classpath download target under the configuration
 * root. Its listener sends state messages to the bar, shows each input's path, and passes start
 * and parsed events on to the optional extra listener.
 */
package io.moderne.cli.parsing;

import io.moderne.cli.config.ConfigurationDirectory;

import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;
import org.dorlerio.InMemoryExecutionContext;
import org.dorlerio.Parser;
import org.dorlerio.SourceFile;
import org.dorlerio.java.JavaParserExecutionContextView;
import org.dorlerio.polyglot.ProgressBar;
import org.dorlerio.tree.ParsingEventListener;
import org.dorlerio.tree.ParsingExecutionContextView;

public class ProgressExecutionContext {
    
    /**
     * Build a ParsingExecutionContextView that reports parsing progress
     * to the given progress bar.
     *
     * @param progressBar the progress bar to report to.
     */
    public static ParsingExecutionContextView build(ProgressBar progressBar) {
        // The lambda ignores every throwable it receives, and the extra listener is left null.
        return build(t -> {}, null, progressBar);
    }

    /**
     * @see #build(ProgressBar)
     */
    public static ParsingExecutionContextView build(Consumer<Throwable> onError, ProgressBar progressBar) {
        return build(onError, null, progressBar);
    }

    /**
     * @see #build(ProgressBar)
     */
    public static ParsingExecutionContextView build(@Nullable ParsingEventListener extra, ProgressBar progressBar) {
        return build(t -> {}, extra, progressBar);
    }

    /**
     * @see #build(ProgressBar)
     */
    public static ParsingExecutionContextView build(Consumer<Throwable> onError, @Nullable ParsingEventListener extra, ProgressBar progressBar) {
        // Both views below wrap this same context, so the classpath target and the listener are
        // set on the one returned object.
        InMemoryExecutionContext executionContext = new InMemoryExecutionContext(onError);
        JavaParserExecutionContextView.view(executionContext)
                .setParserClasspathDownloadTarget(ConfigurationDirectory.getRootDir()
                        .resolve("rewrite-classpath").toFile());

        return ParsingExecutionContextView.view(executionContext)
                .setParsingListener(new ParsingEventListener() {
                    @Override
                    public void intermediateMessage(String stateMessage) {
                        // Intermediate messages reach only the bar; the extra listener never sees
                        // them.
                        progressBar.intermediateResult(stateMessage);
                    }

                    @Override
                    public void startedParsing(Parser.Input input) {
                        // The bar is updated before the extra listener is called, and it is
                        // updated even when extra is null.
                        progressBar.setExtraMessage(input.getPath().toString());

                        if (extra != null) {
                            extra.startedParsing(input);
                        }
                    }

                    @Override
                    public void parsed(Parser.Input input, SourceFile sourceFile) {
                        // Parsed events never touch the bar; with a null extra they are dropped.
                        if (extra != null) {
                            extra.parsed(input, sourceFile);
                        }
                    }
                });
    }
}
