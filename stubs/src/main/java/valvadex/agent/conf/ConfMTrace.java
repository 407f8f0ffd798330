// Stand-in for the agent's multi-trace switches and the header names that carry a trace between services.
package valvadex.agent.conf;

public class ConfMTrace {
    public static boolean mtrace_enabled = true;
    public static boolean stat_mtrace_enabled = true;

    public static String _trace_mtrace_poid_key = "valvadex_mtrace_poid";
    public static String _trace_mtrace_spec_key1 = "valvadex_mtrace_spec1";
    public static String _trace_mtrace_caller_key = "valvadex_mtrace_callertx";
}
