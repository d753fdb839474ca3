/*
 * Makes the exchange's stored trace context current while routing runs and records routing
 * failures on it. Afterwards, exceptions left on the exchange by DefaultResponseListener or
 * ExceptionHandler are recorded too, and the context is detached only if the exchange still holds
 * one. Failures in this cleanup are logged at most 30 times and do not replace the routing
 * outcome.
 */
package io.undertow.server;

import io.undertow.server.handlers.ExceptionHandler;

import valvadex.agent.Logger;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.undertow.WeaveCommon;

@Weaving
public class RoutingHandler {
    static int errCnt = 30;

    public void handleRequest(HttpServerExchange exchange) throws Exception {
        TraceContext attachedCtx = exchange.getAttachment(WeaveCommon.attachedCtx);
        Throwable thr = null;

        // With no stored transaction nothing is attached and the thread's current context is left
        // as is.
        if (attachedCtx != null) {
            // attach ctx from exchange Attachment
            TraceContextManager.attach(attachedCtx);
        }
        try {
            OriginMethod.call();
        } catch (Exception e) {
            if (attachedCtx != null) {
                attachedCtx.handleMethodErrorStack(e);
            }
            thr = e;
            throw e;
        } finally {
            try {
                // Read again rather than reusing attachedCtx, so a context added or removed during
                // routing is the one that gets the errors.
                TraceContext ctx = exchange.getAttachment(WeaveCommon.attachedCtx);

                Throwable throwable = null;
                if (ctx != null) {
                    // Both attachment keys are checked; when both hold a throwable, each is
                    // recorded, the ExceptionHandler one last.
                    throwable = exchange.getAttachment(DefaultResponseListener.EXCEPTION);
                    if (throwable != null) {
                        ctx.handleMethodErrorStack(throwable);
                        thr = throwable;
                    }

                    throwable = exchange.getAttachment(ExceptionHandler.THROWABLE);
                    if (throwable != null) {
                        ctx.handleMethodErrorStack(throwable);
                        thr = throwable;
                    }
                    TraceContextManager.detach();
                }
            } catch (Throwable t) {
                if (errCnt-- > 0) {
                    Logger.println("undertow-server-2.3", t);
                }
            }
        }
    }

}
