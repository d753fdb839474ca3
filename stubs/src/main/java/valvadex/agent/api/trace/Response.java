// Stand-in for the APM agent's response view, not the agent itself.
package valvadex.agent.api.trace;

public interface Response {
    String getHeader(String key);

    int getStatus();

    boolean setNewClientCookie(long wclientid);
}
