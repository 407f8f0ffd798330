// Stand-in for the agent's API: outbound-call steps in the thread's transaction.
package valvadex.agent.api.trace;

import valvadex.agent.trace.HttpcContext;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;

public class TxHttpC {
    public static HttpcContext startHttpCall(HttpCallSpec spec) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return null;
        }
        HttpcContext call = new HttpcContext();
        call.start_time = ctx.getElapsedTime();
        call.driver = spec.driver;
        call.host = spec.host;
        call.port = spec.port;
        call.url = spec.url;
        call.stepId = spec.stepId;
        ctx.profile.add(call);
        return call;
    }

    public static void endHttpCall(HttpcContext call, int status, String reason, Throwable thr) {
        call.elapsed = (int) (System.currentTimeMillis() - call.begin);
        call.error = thr != null ? thr.toString() : reason;
    }
}
