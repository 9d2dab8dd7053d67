/*
 * Checks how the redirect strategy decides and what it strips. The helper sends a GET carrying
 * Authorization, Cookie and Accept headers, puts a response of the given status into a fresh
 * client context, and requires the redirect to be allowed. It then returns the header names left
 * on the request. The test compares those names for targets that differ from the origin in host,
 * scheme, port or host case.
 */
package io.moderne.cli.http;

import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.message.BasicHttpRequest;
import org.apache.hc.core5.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class ModRedirectStrategyTest {
    private static final HttpHost FROM = new HttpHost("https", "a.example", -1);

    /** Follows the redirect and returns the header names left on the request. */
    private static Set<String> redirect(int status, HttpHost to) {
        BasicHttpRequest request = new BasicHttpRequest("GET", "/");
        request.addHeader("Authorization", "Bearer t");
        request.addHeader("Cookie", "c=1");
        request.addHeader("Accept", "*/*");
        HttpClientContext context = HttpClientContext.create();
        context.setResponse(new BasicHttpResponse(status));
        // Every status used here must be allowed; the result of interest is the side effect on the
        // request's headers, which are read back on the next line.
        assertTrue(new ModRedirectStrategy().isRedirectAllowed(FROM, to, request, context));
        return Arrays.stream(request.getHeaders()).map(Header::getName).collect(Collectors.toSet());
    }

    @Test
    void everyRedirectIsAllowedAndCredentialsAreDroppedOnlyWhenItLeavesTheProtectionSpace() {
        Set<String> all = Set.of("Authorization", "Cookie", "Accept");
        assertEquals(Set.of("Accept"), redirect(302, new HttpHost("https", "b.example", -1)));
        // Only the scheme changes (https to http), and that is enough to drop both credential
        // headers.
        assertEquals(Set.of("Accept"), redirect(301, new HttpHost("http", "a.example", -1)));
        // An explicit non-default port counts as a different origin, while 443 written out for
        // https (checked next) does not.
        assertEquals(Set.of("Accept"), redirect(301, new HttpHost("https", "a.example", 8443)));
        // same host in other case with the default port written out
        assertEquals(all, redirect(301, new HttpHost("https", "A.EXAMPLE", 443)));
        // Statuses 303, 307 and 308 to another host all drop credentials, and the status text
        // serves as the failure message so a failing case names its code.
        for (int status : new int[]{303, 307, 308}) {
            assertEquals(Set.of("Accept"), redirect(status, new HttpHost("https", "b.example", -1)), "" + status);
        }
        // A 308 to the same origin keeps all three headers, so permanent redirects do not strip
        // credentials by themselves.
        assertEquals(all, redirect(308, new HttpHost("https", "a.example", -1)));
    }
}
