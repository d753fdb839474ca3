/*
 * Wraps Undertow's servlet request so the agent can read method, URI, query, headers, parameters
 * and remote address, and store attributes, when the filter chain starts its own transaction. Each
 * method forwards directly to the wrapped request. The only added behaviour is that an unsupported
 * encoding is logged instead of thrown.
 */
package valvadex.agent.undertow;

import io.undertow.servlet.spec.HttpServletRequestImpl;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.Request;

/**
 * Adapts Undertow's servlet request to the agent's Request view, for a transaction that the servlet
 * filter chain starts itself. Attributes are the servlet request's own.
 */
public class RequestUndertow implements Request {

    /**
     * Set once by the constructor; every call reads from and writes to this servlet request.
     */
    HttpServletRequestImpl request;

    public RequestUndertow(HttpServletRequestImpl request) {
        this.request = request;
    }

    @Override
    public Enumeration getHeaderNames() {
        return request.getHeaderNames();
    }

    @Override
    public Enumeration getParameterNames() {
        return request.getParameterNames();
    }

    @Override
    public String getHeader(String key) {
        return request.getHeader(key);
    }

    @Override
    public String getParameter(String key) {
        return request.getParameter(key);
    }

    @Override
    public String getRequestURI() {
        return request.getRequestURI();
    }

    @Override
    public StringBuffer getRequestURL() {
        return request.getRequestURL();
    }

    @Override
    public String getMethod() {
        return request.getMethod();
    }

    @Override
    public String getQueryString() {
        return request.getQueryString();
    }

    @Override
    public String getContentType() {
        return request.getContentType();
    }

    @Override
    public String getRemoteAddr() {
        // Taken from the connection's source address, not from the Host header, as
        // eachRequestIsOneTransaction checks.
        return request.getRemoteAddr();
    }

    @Override
    public void setCharacterEncoding(String enc) {
        try {
            request.setCharacterEncoding(enc);
        } catch (UnsupportedEncodingException e) {
            Logger.println("undertow-servlet-2.3", e);
        }
    }

    @Override
    public boolean isSupportAttr() {
        // Always true, because attributes live on the servlet request and getAttribute and
        // setAttribute below pass straight to it.
        return true;
    }

    @Override
    public Object getAttribute(String key) {
        return request.getAttribute(key);
    }

    @Override
    public void setAttribute(String key, Object value) {
        request.setAttribute(key, value);
    }
}
