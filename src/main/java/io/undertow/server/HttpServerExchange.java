/*
 * Carries the trace context across a dispatch to another thread. getDispatchTask wraps the stored
 * dispatch task in a WeaveHttpServerExchangeRunnable together with this exchange and the calling
 * thread's current context. When run, the wrapper makes a context current, taken from itself, from
 * the exchange attachment, or from a newly started HTTP transaction, then runs the task and
 * afterwards ends that transaction, drops the attachment and detaches the thread. The abstract
 * accessors declare the exchange data the request and response adapters read.
 */
package io.undertow.server;

import io.undertow.util.AbstractAttachable;
import io.undertow.util.AttachmentKey;
import io.undertow.util.HeaderMap;
import io.undertow.util.HttpString;

import java.net.InetSocketAddress;
import java.util.Deque;
import java.util.Map;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.undertow.WeaveCommon;
import valvadex.agent.undertow2_3.WeaveEndExchangeListener;

@Weaving
public abstract class HttpServerExchange extends AbstractAttachable {
    private int exchangeCompletionListenersCount;

    public abstract HttpServerExchange addExchangeCompleteListener(ExchangeCompletionListener listener);

    public abstract HeaderMap getRequestHeaders();

    public abstract HeaderMap getResponseHeaders();

    public abstract Map<String, Deque<String>> getQueryParameters();

    public abstract HttpString getRequestMethod();

    public abstract String getRequestURI();

    public abstract String getRequestURL();

    public abstract String getQueryString();

    public abstract String getHostName();

    public abstract String getHostAndPort();

    public abstract InetSocketAddress getSourceAddress();

    public abstract int getStatusCode();

    public abstract <T> T removeAttachment(AttachmentKey<T> key);

    private Runnable dispatchTask;

    Runnable getDispatchTask() {
        // With no task there is nothing to wrap, and a wrapped task is not wrapped twice, so the
        // original result is returned.
        if (dispatchTask == null || dispatchTask instanceof WeaveHttpServerExchangeRunnable) {
            return (Runnable) OriginMethod.call();
        }

        // Captured on the thread that asks for the task and may be null; run() then falls back to
        // the exchange attachment.
        TraceContext ctx = TraceContextManager.getLocalContext();
        return new WeaveHttpServerExchangeRunnable(dispatchTask, this, ctx);
    }

    public int getExchangeCompletionListenersCount() {
        return exchangeCompletionListenersCount;
    }

    /**
     * Shared by every wrapper below, so logging stops after 30 failures across all exchanges.
     */
    static int errCnt = 30;

    class WeaveHttpServerExchangeRunnable implements Runnable {
        Runnable runnable;
        HttpServerExchange exchange;
        /**
         * Set at construction and, when null, filled in by run() from the exchange or a new
         * transaction.
         */
        TraceContext ctx;

        WeaveHttpServerExchangeRunnable(Runnable runnable, HttpServerExchange httpServerExchange, TraceContext ctx) {
            this.runnable = runnable;
            this.exchange = httpServerExchange;
            this.ctx = ctx;
        }

        @Override
        public void run() {
            Throwable thr = null;
            try {
                if(ctx==null) {
                    ctx = exchange.getAttachment(WeaveCommon.attachedCtx);
                }

                // An existing context is made current on the worker thread; otherwise a new
                // transaction is started and stored on the exchange with its completion listener.
                if (ctx != null) {
                    TraceContextManager.attach(ctx);
                } else {
                    ARequest aRequest = new ARequest(exchange);
                    AResponse aResponse = new AResponse(exchange);

                    ctx = TxTrace.startHttpTx(aRequest, aResponse);

                    exchange.putAttachment(WeaveCommon.attachedCtx, ctx);
                    exchange.addExchangeCompleteListener(WeaveEndExchangeListener.INSTANCE);
                }
            } catch (Throwable t) {
                if (errCnt-- > 0) {
                    Logger.println("undertow-server-2.3", t);
                }
            }

            try {
                runnable.run();
            } catch (Throwable t) {
                // The error stack is recorded before rethrowing so the transaction ends carrying
                // the failure.
                if (ctx != null) {
                    ctx.handleEndTxErrorStack(t);
                }
                thr = t;
                // Rethrowing a Throwable compiles here because t is never reassigned and the try
                // block can only throw unchecked exceptions, which is all the compiler lets
                // through.
                throw t;
            } finally {
                // Ends the transaction even on failure and removes it from the exchange and the
                // worker thread, so later handlers and tasks find no context.
                if (ctx != null) {
                    TxTrace.endHttpTxAnyway(ctx, thr);

                    exchange.removeAttachment(WeaveCommon.attachedCtx);
                }
                // Detach runs even with no context, so the worker thread keeps no stale context.
                TraceContextManager.detach();
            }
        }
    }
}
