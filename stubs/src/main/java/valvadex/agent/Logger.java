// Stand-in for the APM agent's logger, not the agent itself.
package valvadex.agent;

public class Logger {
    public static void println(String id, Throwable t) {
        System.err.println("[" + id + "] " + t);
    }
}
