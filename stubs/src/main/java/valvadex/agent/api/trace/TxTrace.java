// Stand-in for the APM agent's transaction API, not the agent itself: it prints one line per ended
// transaction and keeps the ended ones for the tests.
package valvadex.agent.api.trace;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxTrace {
    private static final AtomicLong lastTxid = new AtomicLong();
    public static final BlockingQueue<TraceContext> ENDED = new LinkedBlockingQueue<>();

    public static TraceContext startHttpTx(Request request, Response response) {
        TraceContext ctx = new TraceContext();
        ctx.txid = lastTxid.incrementAndGet();
        ctx.method = request.getMethod();
        ctx.uri = request.getRequestURI();
        ctx.query = request.getQueryString();
        ctx.remoteAddr = request.getRemoteAddr();
        ctx.response = response;
        TraceContextManager.attach(ctx);
        return ctx;
    }

    public static void endHttpTxAnyway(TraceContext ctx, Throwable thr) {
        if (!ctx.markEnded()) {
            return;
        }
        ctx.status = ctx.response.getStatus();
        ctx.handleEndTxErrorStack(thr);
        boolean hasQuery = ctx.query != null && !ctx.query.isEmpty();
        System.out.println("tx " + ctx.txid + " " + ctx.method + " " + ctx.uri + (hasQuery ? "?" + ctx.query : "")
                + " " + ctx.remoteAddr + " " + ctx.status + " " + (ctx.error == null ? "-" : ctx.error));
        ENDED.add(ctx);
        if (TraceContextManager.getLocalContext() == ctx) {
            TraceContextManager.detach();
        }
    }
}
