// Stand-in for the outside framework org.dorlerio: only the members this program calls, with plain behaviour.
package org.dorlerio.java;

import org.dorlerio.ExecutionContext;

import java.io.File;

public class JavaParserExecutionContextView {
    private static final String PARSER_CLASSPATH_DOWNLOAD_LOCATION = "org.dorlerio.java.parserClasspathDownloadTarget";

    private final ExecutionContext delegate;

    private JavaParserExecutionContextView(ExecutionContext delegate) {
        this.delegate = delegate;
    }

    public static JavaParserExecutionContextView view(ExecutionContext ctx) {
        return new JavaParserExecutionContextView(ctx);
    }

    public JavaParserExecutionContextView setParserClasspathDownloadTarget(File target) {
        delegate.putMessage(PARSER_CLASSPATH_DOWNLOAD_LOCATION, target);
        return this;
    }
}
