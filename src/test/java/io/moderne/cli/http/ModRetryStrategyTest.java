/*
 * Checks the retry decisions for failed exchanges and for error responses, and the delay between
 * retries. JUnit's default per-method lifecycle gives each test a fresh strategy, context and
 * request in the three fields. The I/O test expects no retry even on the first attempt for each
 * listed exception type, while a NoHttpResponseException is retried through execution count 10 but
 * not at 11. The status test expects only 429, 503 and 529 to be retried, with the same count-11
 * limit and a one-second interval.
 */
package io.moderne.cli.http;

import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.ConnectionClosedException;
import org.apache.hc.core5.http.NoHttpResponseException;
import org.apache.hc.core5.http.message.BasicHttpRequest;
import org.apache.hc.core5.http.message.BasicHttpResponse;
import org.apache.hc.core5.util.TimeValue;
import org.junit.jupiter.api.Test;

import javax.net.ssl.SSLHandshakeException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ModRetryStrategyTest {
    private final ModRetryStrategy strategy = new ModRetryStrategy();
    private final HttpClientContext context = HttpClientContext.create();
    private final BasicHttpRequest get = new BasicHttpRequest("GET", "/");

    @Test
    void ioFailuresOutsideTheListAreRetriedTenTimes() {
        // Each exception is tried at execution count 1, so a refusal here depends on its type and
        // not on an exhausted budget; the class name labels a failing case.
        for (IOException e : List.of(new InterruptedIOException(), new UnknownHostException(), new ConnectException(),
                new ConnectionClosedException(), new NoRouteToHostException(), new SSLHandshakeException("x"))) {
            assertFalse(strategy.retryRequest(get, e, 1, context), e.getClass().getName());
        }
        // Counts 10 and 11 mark the edge of the budget: the tenth execution may still retry, the
        // eleventh may not.
        assertTrue(strategy.retryRequest(get, new NoHttpResponseException("x"), 10, context));
        assertFalse(strategy.retryRequest(get, new NoHttpResponseException("x"), 11, context));
    }

    @Test
    void onlyListedStatusCodesAreRetriedOneSecondApart() {
        for (int code : new int[]{429, 503, 529}) {
            assertTrue(strategy.retryRequest(new BasicHttpResponse(code), 1, context), "" + code);
        }
        // Redirects and a plain 500 are not in the retried set, even on the first attempt.
        for (int code : new int[]{301, 302, 500}) {
            assertFalse(strategy.retryRequest(new BasicHttpResponse(code), 1, context), "" + code);
        }
        // The retry budget applies to responses too: a retryable 429 is refused at count 11.
        assertFalse(strategy.retryRequest(new BasicHttpResponse(429), 11, context));
        assertEquals(TimeValue.ofSeconds(1), strategy.getRetryInterval(new BasicHttpResponse(429), 1, context));
    }
}
