package io.moderne.cli.http;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.hc.client5.http.impl.DefaultRedirectStrategy;
import org.apache.hc.client5.http.protocol.HttpClientContext;
import org.apache.hc.core5.http.Header;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.protocol.HttpContext;

/**
 * Follows every redirect. Headers outside the allow-list are stripped when a 301, 302, 303, 307 or 308
 * leads to a different scheme, host or port.
 */
class ModRedirectStrategy extends DefaultRedirectStrategy {

    private static final Set<String> WHITELISTED_HEADERS = new HashSet<>(Arrays.asList("Accept", "Accept-Encoding",
            "Content-Type", "Content-Length", "Accept-Language", "User-Agent", "Host",
            "If-Modified-Since", "If-None-Match"));

    /**
     * Names are matched exactly against the set. Every header carrying a non-listed name is
     * removed from the request in place.
     */
    private static void dropHeaders(HttpRequest originalRequest) {
        for (Header header : originalRequest.getHeaders()) {
            if (!WHITELISTED_HEADERS.contains(header.getName())) {
                originalRequest.removeHeaders(header.getName());
            }
        }
    }

    /**
     * @param currentTarget The host of the current request
     * @param newTarget     The host the redirect points to
     * @param request       The request being redirected
     * @param context       HttpContext
     * @return always true
     */
    @Override
    public boolean isRedirectAllowed(final HttpHost currentTarget,
                                     final HttpHost newTarget,
                                     final HttpRequest request,
                                     final HttpContext context) {
        // The response status is only readable through an HttpClientContext. Other context types
        // skip the header check.
        if (context instanceof HttpClientContext) {
            final int status = ((HttpClientContext) context).getResponse().getCode();
            if ((status == HttpStatus.SC_MOVED_PERMANENTLY || status == HttpStatus.SC_MOVED_TEMPORARILY
                    || status == HttpStatus.SC_SEE_OTHER || status == HttpStatus.SC_TEMPORARY_REDIRECT
                    || status == HttpStatus.SC_PERMANENT_REDIRECT)
                    && !isSameProtectionSpace(currentTarget, newTarget)) { // Drop non-whitelisted headers if the protection space changes
                dropHeaders(request);
            }
        }

        return true;
    }

    private boolean isSameProtectionSpace(final HttpHost host1, final HttpHost host2) {
        return host1.getSchemeName().equalsIgnoreCase(host2.getSchemeName()) &&
                host1.getHostName().equalsIgnoreCase(host2.getHostName()) &&
                getEffectivePort(host1) == getEffectivePort(host2);
    }

    private int getEffectivePort(final HttpHost host) {
        final int port = host.getPort();
        if (port != -1) {
            return port;
        }

        return host.getSchemeName().equalsIgnoreCase("https") ? 443 : 80;
    }
}
