/*
 * Adapts an HttpServerExchange to the tracing Response interface, giving read access to response
 * headers and the status code, while the cookie, redirect, message and HTML actions all return
 * false and change nothing.
 */
package io.undertow.server;

import io.undertow.util.HeaderMap;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Response;

class AResponse implements Response {
    HttpServerExchange httpServerExchange;
    /**
     * Shared by all instances and threads; each logged failure lowers it and logging stops at
     * zero, so at most 30 messages appear.
     */
    static int errCnt = 30;

    AResponse(HttpServerExchange httpServerExchange) {
        this.httpServerExchange = httpServerExchange;
    }

    @Override
    public String getHeader(String key) {
        HeaderMap headerMap = httpServerExchange.getResponseHeaders();
        if (headerMap != null) {
            return headerMap.getFirst(key);
        }
        return null;
    }

    @Override
    public int getStatus() {
        // Zero is returned when reading the status throws, so callers see 0 instead of an
        // exception.
        int status = 0;
        try {
            status = httpServerExchange.getStatusCode();
        } catch (Throwable t) {
            if (errCnt-- > 0) {
                Logger.println("undertow-server-2.3", t);
            }
        }

        return status;
    }


    @Override
    public boolean setNewClientCookie(long wclientid) {
        return false;
    }

    public boolean sendRedirect(String url) {
        return false;
    }

    public boolean sendMessage(String message) {
        return false;
    }

    public boolean sendHtml(String html) {
        return false;
    }

}
