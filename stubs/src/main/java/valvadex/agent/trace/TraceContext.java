// Stand-in for the APM agent's trace context, not the agent itself: one HTTP transaction.
package valvadex.agent.trace;

import valvadex.agent.api.trace.Response;

public class TraceContext {
    public long txid;
    public String method;
    public String uri;
    public String query;
    public String remoteAddr;
    public int status;
    public volatile Throwable error;
    public Response response;
    private boolean ended;

    /** True for the first call only: a context ends once. */
    public synchronized boolean markEnded() {
        boolean first = !ended;
        ended = true;
        return first;
    }

    public void handleMethodErrorStack(Throwable t) {
        if (t != null) {
            error = t;
        }
    }

    public void handleEndTxErrorStack(Throwable t) {
        handleMethodErrorStack(t);
    }
}
