// Stand-in for the APM agent's weaving flags, not the agent itself.
package valvadex.agent.conf;

public class ConfWeaving {
    public static boolean weaving_undertow2_3_attachKey_enabled = false;
}
