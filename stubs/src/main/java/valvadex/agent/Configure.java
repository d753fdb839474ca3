// Stand-in for the APM agent's configuration, not the agent itself: values are Java system properties.
package valvadex.agent;

public class Configure {
    private static final Configure INSTANCE = new Configure();

    public static Configure getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key, boolean def) {
        String value = System.getProperty(key);
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }
}
