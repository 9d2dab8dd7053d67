package io.moderne.cli.http;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Arrays;

import javax.net.ssl.SSLException;

import org.apache.hc.client5.http.impl.DefaultHttpRequestRetryStrategy;
import org.apache.hc.core5.http.ConnectionClosedException;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.util.TimeValue;

class ModRetryStrategy extends DefaultHttpRequestRetryStrategy {

    /**
     * Up to 10 retries, 1 second apart. The listed exceptions fail at once without retrying, while
     * 429, 503 and 529 responses are retried.
     */
    public ModRetryStrategy() {
        super(
                // max retries
                10,
                // retry interval
                TimeValue.ofSeconds(1L),
                // exceptions that are not retried
                Arrays.asList(
                        InterruptedIOException.class,
                        UnknownHostException.class,
                        ConnectException.class,
                        ConnectionClosedException.class,
                        NoRouteToHostException.class,
                        SSLException.class
                ),
                // status codes that are retried
                Arrays.asList(
                        HttpStatus.SC_TOO_MANY_REQUESTS,
                        HttpStatus.SC_SERVICE_UNAVAILABLE,
                        529));
    }
}
