/*
 * Ends the HTTP transaction traced on an Undertow exchange when the exchange completes. The
 * singleton listener reads the TraceContext stored under WeaveCommon.attachedCtx. If one is
 * present and the exchange reports a completion-listener count of -1, it records any exception
 * attached by the default response listener or the exception handler, closes the transaction and
 * detaches the context. It then hands off to the next listener whether or not a context was found.
 */
package valvadex.agent.undertow2_3;

import io.undertow.server.DefaultResponseListener;
import io.undertow.server.ExchangeCompletionListener;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.ExceptionHandler;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.undertow.WeaveCommon;

public class WeaveEndExchangeListener implements ExchangeCompletionListener {
    public final static WeaveEndExchangeListener INSTANCE = new WeaveEndExchangeListener();

    private WeaveEndExchangeListener() {}
    public void exchangeEvent(HttpServerExchange exchange, NextListener nextListener) {
        TraceContext ctx = exchange.getAttachment(WeaveCommon.attachedCtx);
        Throwable throwable = null;
        if (ctx == null) {
            // the listener chain must always continue, traced or not
            nextListener.proceed();
            return;
        } else if (ctx != null && exchange.getExchangeCompletionListenersCount() == -1) {
            throwable = exchange.getAttachment(DefaultResponseListener.EXCEPTION);
            if (throwable != null)
                ctx.handleMethodErrorStack(throwable);

            throwable = exchange.getAttachment(ExceptionHandler.THROWABLE);
            if (throwable != null)
                ctx.handleMethodErrorStack(throwable);

            // If both attachments hold a throwable, only the exception handler's is passed here,
            // because the second read overwrites the first.
            TxTrace.endHttpTxAnyway(ctx, throwable);
            exchange.removeAttachment(WeaveCommon.attachedCtx);
        }

        nextListener.proceed();
    }
}
