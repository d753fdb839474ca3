// Stand-in for the APM agent's OriginMethod, not the agent itself: the weaver replaces each call
// with a call of the original method.
package valvadex.agent.api.weaving;

public class OriginMethod {
    public static Object call() {
        throw new IllegalStateException("OriginMethod.call() runs only woven");
    }
}
