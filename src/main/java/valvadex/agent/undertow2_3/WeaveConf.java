/*
 * Keeps springboot_undertow_enabled in step with the agent configuration by reading it once when
 * the class loads and again each time the observer registered under weaving_plugin_title runs,
 * passing true as the default to getBoolean.
 */
package valvadex.agent.undertow2_3;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {

    public static String weaving_plugin_title = "weaving@undertow-2.3";
    public static boolean springboot_undertow_enabled = true;

    static {
        try {
            config();
            ConfObserver.add(weaving_plugin_title, new Runnable() {
                @Override
                public void run() {
                    config();
                }
            });
        } catch (Throwable e) {
        }
    }

    @SuppressWarnings("deprecation")
    protected static void config() {
        Configure conf = Configure.getInstance();
        springboot_undertow_enabled = conf.getBoolean("springboot_undertow_enabled", true);
    }
}
