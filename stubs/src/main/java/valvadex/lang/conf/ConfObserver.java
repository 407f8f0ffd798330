// Stand-in for the agent's API: callbacks that run, in the order added, whenever the configuration changes.
package valvadex.lang.conf;

import java.util.LinkedHashMap;
import java.util.Map;

public class ConfObserver {
    private static final Map<String, Runnable> observers = new LinkedHashMap<>();

    public static synchronized void add(String name, Runnable observer) {
        observers.put(name, observer);
    }

    public static synchronized void run() {
        for (Runnable observer : observers.values()) {
            observer.run();
        }
    }
}
