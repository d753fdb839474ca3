/*
 * Starts an HTTP trace transaction when a root handler runs for an exchange that has none yet,
 * storing the TraceContext on the exchange and registering the end-of-exchange listener. Any
 * tracing failure is caught and logged, at most 30 times, so OriginMethod.call() is reached in
 * every case.
 */
package io.undertow.server;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.undertow.WeaveCommon;
import valvadex.agent.undertow2_3.WeaveEndExchangeListener;

@Weaving
public class Connectors {

    static int errCnt = 30;

    public static void executeRootHandler(HttpHandler handler, HttpServerExchange exchange) {
        TraceContext attachedCtx = null;
        try {
            attachedCtx = exchange.getAttachment(WeaveCommon.attachedCtx);
            // An exchange that already holds a context gets no second transaction.
            if (attachedCtx == null) {
                ARequest aRequest = new ARequest(exchange);
                AResponse aResponse = new AResponse(exchange);

                TraceContext ctx = TxTrace.startHttpTx(aRequest, aResponse);
                // Attachment and listener are set only when startHttpTx returns a context, so
                // untraced requests stay unchanged.
                if (ctx != null) {
                    exchange.putAttachment(WeaveCommon.attachedCtx, ctx);
                    exchange.addExchangeCompleteListener(WeaveEndExchangeListener.INSTANCE);
                }
            }
        } catch (Throwable t) {
            if (errCnt-- > 0) {
                Logger.println("undertow-server-2.3", t);
            }
        }
        OriginMethod.call();
    }
}
