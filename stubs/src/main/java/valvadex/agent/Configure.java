// Stand-in for the agent's configuration: Java properties from the file named by the system property
// valvadex.config (valvadex.conf by default), read again with every ConfObserver run when it changes.
package valvadex.agent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import valvadex.lang.conf.ConfObserver;

public class Configure {
    private static Configure instance;
    private final String file = System.getProperty("valvadex.config", "valvadex.conf");
    private volatile Properties props = read();

    public static synchronized Configure getInstance() {
        if (instance == null) {
            instance = new Configure();
            Thread watcher = new Thread(instance::watch, "valvadex-conf");
            watcher.setDaemon(true);
            watcher.start();
        }
        return instance;
    }

    private Properties read() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        } catch (IOException missing) {
            // a missing file means every default
        }
        return p;
    }

    private void watch() {
        while (true) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
            Properties p = read();
            if (!p.equals(props)) {
                props = p;
                ConfObserver.run();
            }
        }
    }

    public String getValue(String key, String def) {
        return props.getProperty(key, def).trim();
    }

    public boolean getBoolean(String key, boolean def) {
        return Boolean.parseBoolean(getValue(key, String.valueOf(def)));
    }
}
