// Stand-in for the agent's registry of open transactions, by txid and by thread.
package valvadex.agent.trace;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TraceContextManager {
    private static final Map<Long, TraceContext> contexts = new ConcurrentHashMap<>();
    private static final ThreadLocal<TraceContext> local = new ThreadLocal<>();

    public static TraceContext getLocalContext() {
        return local.get();
    }

    public static TraceContext getContext(long txid) {
        return contexts.get(txid);
    }

    public static void attach(TraceContext ctx) {
        local.set(ctx);
    }

    public static void start(TraceContext ctx) {
        contexts.put(ctx.txid, ctx);
        attach(ctx);
    }

    public static void end(TraceContext ctx) {
        contexts.remove(ctx.txid);
        if (local.get() == ctx) {
            local.remove();
        }
    }
}
