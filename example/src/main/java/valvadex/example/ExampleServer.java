package valvadex.example;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpServerExchange;
import io.undertow.servlet.Servlets;
import io.undertow.servlet.api.DeploymentManager;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

/**
 * An Undertow server on 127.0.0.1 for trying the plug-in under the stand-in agent, one route per job:
 * /plain, /route/ok and /route/fail, /dispatch, /later (dispatched with no task, answered later), /servlet/txid (WTP-TXID answered as a header); ?fail makes /plain and /dispatch throw.
 */
public class ExampleServer {

    public static void main(String[] args) throws Exception {
        // Reads a public static field by reflection, so get(null) needs no instance; a missing
        // class or field throws here and main stops before any server starts.
        Object enabled = Class.forName("valvadex.agent.undertow2_3.WeaveConf").getField("springboot_undertow_enabled").get(null);
        System.out.println("springboot_undertow_enabled=" + enabled);
        // Integer.getInteger gives 8080 when the port property is unset or not a number.
        Undertow server = start(Integer.getInteger("port", 8080));
        // Index 0 is the single HTTP listener added in start.
        System.out.println("listening on " + server.getListenerInfo().get(0).getAddress());
    }

    /**
     * Port 0 binds a free port, which the tests read back from the listener info; the caller owns
     * the returned server and must stop it.
     */
    public static Undertow start(int port) throws ServletException {
        // The filter is mapped for REQUEST dispatches only, and the servlet's /txid mapping sits
        // under the /servlet context path, so its full path is /servlet/txid.
        DeploymentManager manager = Servlets.defaultContainer().addDeployment(Servlets.deployment()
                .setClassLoader(ExampleServer.class.getClassLoader())
                .setContextPath("/servlet")
                .setDeploymentName("example")
                .addFilter(Servlets.filter("pass", PassFilter.class))
                .addFilterUrlMapping("pass", "/*", DispatcherType.REQUEST)
                .addServlet(Servlets.servlet("txid", TxidServlet.class).addMapping("/txid")));
        // The deployment must be deployed before manager.start() below, which builds the handler
        // mounted at /servlet.
        manager.deploy();
        // Exact paths match only that path, while /route is a prefix, so the routing handler
        // matches the remainder, /ok or /fail.
        Undertow server = Undertow.builder()
                .addHttpListener(port, "127.0.0.1")
                .setHandler(Handlers.path()
                        .addExactPath("/plain", ExampleServer::answer)
                        .addPrefixPath("/route", Handlers.routing()
                                .get("/ok", ExampleServer::answer)
                                .get("/fail", exchange -> {
                                    // Thrown on the I/O thread; the tests expect the client to get
                                    // a 500 for it.
                                    throw new IllegalStateException("route failed");
                                }))
                        .addExactPath("/dispatch", exchange -> exchange.dispatch(ExampleServer::answer))
                        .addExactPath("/later", exchange -> exchange.dispatch().getIoThread()
                                .executeAfter(() -> exchange.getResponseSender().send("later"), 50, TimeUnit.MILLISECONDS))
                        .addPrefixPath("/servlet", manager.start()))
                .build();
        server.start();
        return server;
    }

    /** Answers with the transaction bound to this thread, or throws with ?fail. */
    static void answer(HttpServerExchange exchange) {
        // A bare ?fail with no value still appears as a key, so containsKey is true.
        if (exchange.getQueryParameters().containsKey("fail")) {
            throw new IllegalStateException(exchange.getRequestPath() + " failed");
        }
        TraceContext ctx = TraceContextManager.getLocalContext();
        // Gives, for example, "bound tx 3", or "bound tx none" when no context is bound to the
        // current thread.
        exchange.getResponseSender().send("bound tx " + (ctx == null ? "none" : ctx.txid));
    }

    public static class PassFilter implements Filter {
        @Override
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                throws IOException, ServletException {
            // Forwards unchanged, so a servlet request still runs through a real filter chain.
            chain.doFilter(request, response);
        }
    }

    public static class TxidServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) {
            // With no such attribute, String.valueOf on a null Object writes the text "null".
            response.setHeader("WTP-TXID", String.valueOf(request.getAttribute("WTP-TXID")));
        }
    }
}
