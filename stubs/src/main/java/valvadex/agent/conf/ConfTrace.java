// Stand-in for the agent's trace settings: the comma-separated key trace_http_header_ignore_keys.
package valvadex.agent.conf;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class ConfTrace {
    public static KeySet trace_http_header_ignore_keys;

    static {
        config();
        ConfObserver.add("ConfTrace", ConfTrace::config);
    }

    static void config() {
        String keys = Configure.getInstance().getValue("trace_http_header_ignore_keys", "");
        trace_http_header_ignore_keys = new KeySet(new HashSet<>(Arrays.asList(keys.split("\\s*,\\s*"))));
    }

    public static class KeySet {
        private final Set<String> keys;

        KeySet(Set<String> keys) {
            this.keys = keys;
        }

        public boolean hasKey(String key) {
            return keys.contains(key);
        }
    }
}
