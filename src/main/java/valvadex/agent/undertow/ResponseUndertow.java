package valvadex.agent.undertow;

import io.undertow.servlet.spec.HttpServletResponseImpl;

import valvadex.agent.api.trace.Response;

/**
 * Adapts Undertow's servlet response to the agent's Response view; cookie writes are not supported
 * and report false.
 */
public class ResponseUndertow implements Response {

    HttpServletResponseImpl response;

    public ResponseUndertow(HttpServletResponseImpl response) {
        this.response = response;
    }

    @Override
    public String getHeader(String key) {
        return response.getHeader(key);
    }

    @Override
    public int getStatus() {
        return response.getStatus();
    }

    @Override
    public boolean setNewClientCookie(long wclientid) {
        return false;
    }
}
