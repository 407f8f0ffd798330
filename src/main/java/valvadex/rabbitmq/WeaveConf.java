/*
 * Holds the RabbitMQ tracing switches as public static flags that other code reads directly. When
 * the class is first used, its static initializer loads every flag from the agent configuration.
 * It then registers a callback under the plugin title, so each configuration change notification
 * reloads them.
 */
package valvadex.rabbitmq;

import valvadex.agent.Configure;
import valvadex.lang.conf.ConfObserver;

public class WeaveConf {
    /**
     * Key under which the reload callback is registered with ConfObserver.
     */
    public static String weaving_plugin_title = "weaving@rabbimq";


    public static boolean trace_rabbit_enabled = true;

    public static boolean trace_rabbit_header_enabled = false;
    public static boolean trace_rabbit_step_method_enabled = true;
    public static boolean trace_rabbit_step_message_enabled = false;
    public static boolean trace_rabbit_step_message_beautify_enabled = true;
    public static boolean trace_rabbit_publish_properties_enabled = false;
    public static boolean trace_rabbit_publish_body_enabled = false;
    public static boolean trace_rabbit_consume_properties_enabled = false;
    public static boolean trace_rabbit_consume_body_enabled = false;

    static {
        // Runs before registration so the flags reflect the current configuration immediately, not
        // only their declared initial values.
        config();

        ConfObserver.add(weaving_plugin_title, new Runnable() {
            public void run() {
                // Re-reads all flags whenever ConfObserver fires this callback.
                WeaveConf.config();
            }
        });
    }

    /**
     * Each getBoolean default matches the field's declared value, so an absent key keeps the
     * setting as declared.
     */
    protected static void config() {
        Configure conf = Configure.getInstance();

        WeaveConf.trace_rabbit_enabled = conf.getBoolean("trace_rabbit_enabled", true);

        WeaveConf.trace_rabbit_header_enabled = conf.getBoolean("trace_rabbit_header_enabled", false);
        WeaveConf.trace_rabbit_step_method_enabled = conf.getBoolean("trace_rabbit_step_method_enabled", true);
        WeaveConf.trace_rabbit_step_message_enabled = conf.getBoolean("trace_rabbit_step_message_enabled", false);
        WeaveConf.trace_rabbit_step_message_beautify_enabled = conf.getBoolean("trace_rabbit_step_message_beautify_enabled", true);
        WeaveConf.trace_rabbit_publish_properties_enabled = conf.getBoolean("trace_rabbit_publish_properties_enabled", false);
        WeaveConf.trace_rabbit_publish_body_enabled = conf.getBoolean("trace_rabbit_publish_body_enabled", false);
        WeaveConf.trace_rabbit_consume_properties_enabled = conf.getBoolean("trace_rabbit_consume_properties_enabled", false);
        WeaveConf.trace_rabbit_consume_body_enabled = conf.getBoolean("trace_rabbit_consume_body_enabled", false);
    }
}
