/*
 * Adapts an HttpServerExchange to the tracing Request interface so TxTrace can read request data.
 * Header and parameter names come back as Enumerations, single lookups return the first of several
 * values, and the method and URL become plain strings. Attribute support is reported as absent, so
 * getAttribute always yields null while setAttribute and setCharacterEncoding do nothing.
 */
package io.undertow.server;

import io.undertow.util.HeaderValues;
import io.undertow.util.HttpString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import valvadex.agent.api.trace.Request;
import valvadex.agent.api.util.IteratorEnumeration;

class ARequest implements Request {

    HttpServerExchange httpServerExchange;

    public ARequest(HttpServerExchange httpServerExchange) {
        this.httpServerExchange = httpServerExchange;
    }

    @Override
    public Enumeration getHeaderNames() {
        // Each HttpString name is copied into a String so callers get an Enumeration of String
        // rather than of HttpString.
        Collection<HttpString> collection = httpServerExchange.getRequestHeaders().getHeaderNames();
        if (collection != null) {
            Collection<String> strs = new ArrayList<>();

            Iterator itr = collection.iterator();
            while (itr.hasNext()) {
                strs.add(itr.next().toString());
            }
            return new IteratorEnumeration(strs.iterator());
        }
        // Null, not an empty Enumeration, when the header map gives no name collection.
        return null;
    }

    @Override
    public Enumeration getParameterNames() {
        // Names are the keys of the parsed query-parameter map.
        Set<String> params = httpServerExchange.getQueryParameters().keySet();
        if (params != null) {
            return new IteratorEnumeration(params.iterator());
        }
        return null;
    }

    @Override
    public String getHeader(String key) {
        HeaderValues headerValue = httpServerExchange.getRequestHeaders().get(key);
        if (headerValue != null) {
            // For a repeated header only the first value is returned; two X-A headers with values
            // a and b yield a.
            return headerValue.element();
        }
        return null;
    }

    @Override
    public String getParameter(String key) {
        Map<String, Deque<String>> params = httpServerExchange.getQueryParameters();
        if (params != null) {
            Deque<String> deque = params.get(key);
            if (deque != null) {
                // Same rule for parameters: a query of id=1&id=2 gives "1".
                return deque.getFirst();
            }
        }
        return null;
    }

    @Override
    public String getRequestURI() {
        return httpServerExchange.getRequestURI();
    }

    @Override
    public StringBuffer getRequestURL() {
        StringBuffer sb = new StringBuffer();
        // A new buffer is built on each call, so appending to it does not touch the exchange.
        sb.append(httpServerExchange.getRequestURL());
        return sb;
    }

    @Override
    public String getMethod() {
        HttpString httpString = httpServerExchange.getRequestMethod();
        if (httpString != null) {
            return httpString.toString();
        }
        return null;
    }

    @Override
    public String getQueryString() {
        return httpServerExchange.getQueryString();
    }

    @Override
    public String getContentType() {
        // Read from the raw header, so parameters such as charset stay in the returned text.
        HeaderValues headerValues = httpServerExchange.getRequestHeaders().get("Content-Type");
        if (headerValues != null) {
            return headerValues.getFirst();
        }
        return null;
    }

    @Override
    public String getRemoteAddr() {
        // getHostAddress gives the numeric IP text of the peer socket without a name lookup.
        return httpServerExchange.getSourceAddress().getAddress().getHostAddress();

    }

    @Override
    public void setCharacterEncoding(String enc) {

    }

    @Override
    public boolean isSupportAttr() {
        return false;
    }

    @Override
    public Object getAttribute(String key) {
        return null;
    }

    @Override
    public void setAttribute(String key, Object value) {

    }
}
