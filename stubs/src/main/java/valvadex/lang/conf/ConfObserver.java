// Stand-in for the APM agent's configuration observers, not the agent itself.
package valvadex.lang.conf;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConfObserver {
    private static final Map<String, Runnable> observers = new ConcurrentHashMap<>();

    public static void add(String name, Runnable observer) {
        observers.put(name, observer);
    }

    /** The host's part: applies a configuration change, then runs every observer. */
    public static void change(String key, String value) {
        System.setProperty(key, value);
        for (Runnable observer : observers.values()) {
            observer.run();
        }
    }
}
