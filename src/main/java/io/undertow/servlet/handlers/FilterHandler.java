/*
 * Traces a servlet filter chain call for Undertow's own request and response types. If the
 * exchange carries no context, doFilter starts a transaction, runs the chain and ends the
 * transaction with any Exception raised. If one exists, it stores the transaction id in the
 * WTP-TXID request attribute when unset, makes the context current, and after the chain records
 * the error on it and detaches it without ending the transaction.
 */
package io.undertow.servlet.handlers;

import io.undertow.servlet.spec.HttpServletRequestImpl;
import io.undertow.servlet.spec.HttpServletResponseImpl;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.undertow.RequestUndertow;
import valvadex.agent.undertow.ResponseUndertow;
import valvadex.agent.undertow.WeaveCommon;

@Weaving
public class FilterHandler {

    /**
     * Shared counter; the >= 0 test permits 31 messages, for values 30 down to 0.
     */
    static int errorCount = 30;

    @Weaving
    private static class FilterChainImpl implements FilterChain {

        @Override
        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            TraceContext attachedCtx = null;
            Throwable thr = null;
            // Tells the finally block whether this call borrowed the context, and so must only
            // detach it, or owns it and must end the transaction.
            boolean attached = false;
            try {

                // Requests or responses of other types run the chain untraced.
                if(request instanceof HttpServletRequestImpl && response instanceof HttpServletResponseImpl) {
                    HttpServletRequestImpl aRequest = (HttpServletRequestImpl) request;
                    HttpServletResponseImpl aResponse = (HttpServletResponseImpl) response;
                    attachedCtx = aRequest.getExchange().getAttachment(WeaveCommon.attachedCtx);
                    if (attachedCtx == null) {
                        RequestUndertow requestUndertow = new RequestUndertow(aRequest);
                        ResponseUndertow responseUndertow = new ResponseUndertow(aResponse);
                        // attached stays false, so this call ends the transaction in the finally
                        // block.
                        attachedCtx = TxTrace.startHttpTx(requestUndertow, responseUndertow);
                    } else {
                        if(request.getAttribute("WTP-TXID")==null){
                            // Written as a decimal string and only when absent, so an earlier
                            // value wins; txid 42 becomes "42".
                            request.setAttribute("WTP-TXID", Long.toString(attachedCtx.txid));
                        }
                        TraceContextManager.attach(attachedCtx);
                        attached = true;
                    }
                }
            } catch (Throwable t) {
                if (errorCount-- >= 0) {
                    Logger.println("undertow-servlet-2.3", t);
                }
            }
            try {
                OriginMethod.call();
            } catch (Exception e) {
                // Only Exception is captured; an Error still propagates, but the finally block
                // then sees thr as null.
                thr = e;
                throw e;
            } finally {
                try {
                    if (attachedCtx != null) {
                        if (attached) {
                            attachedCtx.handleMethodErrorStack(thr);
                            TraceContextManager.detach();
                        } else {
                            TxTrace.endHttpTxAnyway(attachedCtx, thr);
                        }
                    }
                } catch (Throwable t) {
                    if (errorCount-- >= 0) {
                        Logger.println("undertow-servlet-2.3", t);
                    }
                }
            }
        }
    }
}
