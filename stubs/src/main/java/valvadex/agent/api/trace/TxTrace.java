// Stand-in for the agent's API: starts and ends transactions. An ended transaction is printed to standard output,
// in place of being sent to the collector.
package valvadex.agent.api.trace;

import java.util.List;

import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.Step;

public class TxTrace {
    public static TraceContext startTx(String serviceName) {
        TraceContext ctx = new TraceContext(serviceName);
        TraceContextManager.start(ctx);
        return ctx;
    }

    public static void endTx(TraceContext ctx, Throwable thr) {
        ctx.elapsed = ctx.getElapsedTime();
        ctx.error = thr;
        TraceContextManager.end(ctx);
        StringBuilder out = new StringBuilder("[tx] ").append(ctx.serviceName).append(" txid=").append(ctx.txid)
                .append(" mtid=").append(ctx.mtid).append(" elapsed=").append(ctx.elapsed).append("ms");
        if (ctx.callerTxid != 0) {
            out.append(" caller_txid=").append(ctx.callerTxid).append(" caller_step=").append(ctx.callerStepId);
        }
        if (ctx.callerPOID != null) {
            out.append(" caller_poid=").append(ctx.callerPOID);
        }
        if (ctx.callerService != null) {
            out.append(" caller_service=").append(ctx.callerService);
        }
        if (ctx.remoteAddr != null) {
            out.append(" client=").append(ctx.remoteAddr);
        }
        if (thr != null) {
            out.append(" error=").append(thr);
        }
        print(out, ctx.profile.steps, "  ");
        System.out.println(out);
    }

    private static void print(StringBuilder out, List<Step> steps, String indent) {
        for (Step step : steps) {
            out.append('\n').append(indent).append(step);
            print(out, step.children, indent + "  ");
        }
    }
}
