/*
 * Runs one example server per test class on a free port and drives it with the JDK HTTP client.
 * After each request, a test takes the ended transaction contexts from TxTrace.ENDED and checks
 * their method, URI, query, address, status, error and id. The queue is cleared before every test,
 * so each test sees only its own transactions. One test also dispatches a mock servlet request
 * with no HTTP round trip. Another flips a configuration key and checks that a woven static field
 * follows it.
 */
package valvadex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.Deployment;
import io.undertow.servlet.handlers.ServletRequestContext;
import io.undertow.servlet.spec.HttpServletRequestImpl;
import io.undertow.servlet.spec.HttpServletResponseImpl;
import io.undertow.util.Methods;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfWeaving;
import valvadex.agent.trace.TraceContext;
import valvadex.lang.conf.ConfObserver;

/** One test per job, against the example server with the plug-in woven into Undertow. */
public class JobsTest {
    static {
        // Runs in the static block, ahead of the client field's initializer, so the Host header
        // sent in eachRequestIsOneTransaction is allowed; without it the request builder rejects
        // Host as a restricted header.
        System.setProperty("jdk.httpclient.allowRestrictedHeaders", "host");
    }

    private static final HttpClient client = HttpClient.newHttpClient();
    private static Undertow server;
    private static String base;

    @BeforeClass
    public static void start() throws Exception {
        server = ExampleServer.start(0);
        // Builds the base URL from the port actually bound, since start was given 0.
        base = "http://127.0.0.1:" + ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Before
    public void clearEnded() {
        // Without this, a transaction left in the queue by an earlier test could be taken as this
        // test's.
        TxTrace.ENDED.clear();
    }

    private static HttpResponse<String> get(String path) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(base + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Waits up to 5 seconds instead of polling once, because server threads end the transaction
     * and queue it; a timeout fails the test with a message instead of returning null.
     */
    private static TraceContext ended() throws InterruptedException {
        TraceContext ctx = TxTrace.ENDED.poll(5, TimeUnit.SECONDS);
        assertNotNull("no transaction ended", ctx);
        return ctx;
    }

    @Test
    public void eachRequestIsOneTransaction() throws Exception {
        // The first 9 characters are exactly "bound tx "; the id after them changes from run to
        // run.
        assertEquals("bound tx ", get("/plain?a=1").body().substring(0, 9));
        TraceContext first = ended();
        // The query is kept without its "?", so /plain?a=1 is recorded as a=1.
        assertEquals("GET /plain a=1 200", first.method + " " + first.uri + " " + first.query + " " + first.status);
        assertNull(first.error);
        // Sends a forged Host header to show that the recorded remote address comes from the
        // connection.
        client.send(HttpRequest.newBuilder(URI.create(base + "/plain")).header("Host", "example.com").build(),
                HttpResponse.BodyHandlers.ofString());
        TraceContext second = ended();
        // Two requests must give two distinct transaction ids.
        assertNotEquals(first.txid, second.txid);
        assertEquals("the client's address, not the Host header", "127.0.0.1", second.remoteAddr);
    }

    @Test
    public void handlerExceptionEndsTransactionWith500() throws Exception {
        assertEquals(500, get("/plain?fail").statusCode());
        TraceContext tx = ended();
        assertEquals(500, tx.status);
        assertEquals("/plain failed", tx.error.getMessage());
    }

    @Test
    public void routeRunsBoundToTransactionAndRecordsItsError() throws Exception {
        String body = get("/route/ok").body();
        // The body's id equals the ended transaction's id, so the routed handler ran with that
        // transaction bound to its thread.
        assertEquals("bound tx " + ended().txid, body);
        assertEquals(500, get("/route/fail").statusCode());
        assertEquals("route failed", ended().error.getMessage());
    }

    @Test
    public void dispatchedTaskRunsBoundToTransactionAndRecordsItsError() throws Exception {
        String body = get("/dispatch").body();
        assertEquals("bound tx " + ended().txid, body);
        assertEquals(500, get("/dispatch?fail").statusCode());
        assertEquals("/dispatch failed", ended().error.getMessage());
        // /later gets its body only after the 50 ms delay, from the I/O thread's scheduled task.
        assertEquals("later", get("/later").body());
        assertNull("a dispatch without a task runs nothing", ended().error);
        // A further 300 ms wait must find nothing, so /later ended exactly one transaction.
        assertNull("one request, one transaction", TxTrace.ENDED.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void filterChainJoinsTheExchangeTransaction() throws Exception {
        HttpResponse<String> response = get("/servlet/txid");
        // The servlet echoes the request attribute, so a header equal to the exchange's
        // transaction id shows that the filter chain joined that transaction.
        assertEquals(Long.toString(ended().txid), response.headers().firstValue("WTP-TXID").orElse(null));
    }

    @Test
    public void filterChainWithoutTransactionStartsAndEndsItsOwn() throws Exception {
        // A mock request runs the servlet chain on an exchange that no root handler traced.
        Deployment deployment = Servlets.defaultContainer().getDeployment("example").getDeployment();
        // The exchange has no connection; it serves only to carry a mock request through the
        // servlet dispatcher.
        HttpServerExchange exchange = new HttpServerExchange(null);
        exchange.setRequestMethod(Methods.GET).setRequestURI("/servlet/txid")
                .setSourceAddress(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        HttpServletRequestImpl request = new HttpServletRequestImpl(exchange, deployment.getServletContext());
        HttpServletResponseImpl response = new HttpServletResponseImpl(exchange, deployment.getServletContext());
        ServletRequestContext context = new ServletRequestContext(deployment, request, response, null);
        // No path handler ran, so the servlet match for /txid is set here by hand.
        context.setServletPathMatch(deployment.getServletPaths().getServletHandlerByPath("/txid"));
        exchange.putAttachment(ServletRequestContext.ATTACHMENT_KEY, context);
        // Runs the filter chain and servlet on this thread, with no root handler to start a
        // transaction first.
        deployment.getServletDispatcher().dispatchMockRequest(request, response);

        TraceContext tx = ended();
        assertEquals("GET /servlet/txid 127.0.0.1 200", tx.method + " " + tx.uri + " " + tx.remoteAddr + " " + tx.status);
        // The servlet wrote "null", so the request carried no WTP-TXID attribute on this path.
        assertEquals("null", response.getHeader("WTP-TXID"));
    }

    @Test
    public void configurationIsReadAndFollowsChanges() throws Exception {
        get("/plain");
        ended();
        assertTrue(ConfWeaving.weaving_undertow2_3_attachKey_enabled);
        Field enabled = Class.forName("valvadex.agent.undertow2_3.WeaveConf").getField("springboot_undertow_enabled");
        assertTrue(enabled.getBoolean(null));
        try {
            // change sets the system property and then runs every registered observer, which is
            // expected to update the woven field.
            ConfObserver.change("springboot_undertow_enabled", "false");
            assertFalse(enabled.getBoolean(null));
        } finally {
            // Restored in finally, so a failed assertion does not leave the flag off for later
            // tests.
            ConfObserver.change("springboot_undertow_enabled", "true");
        }
        assertTrue(enabled.getBoolean(null));
    }
}
