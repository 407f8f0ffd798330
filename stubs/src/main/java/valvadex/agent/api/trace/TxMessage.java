// Stand-in for the agent's API: a message step in the thread's transaction.
package valvadex.agent.api.trace;

import valvadex.agent.data.DataTextAgent;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.step.MessageStep;
import valvadex.util.HashUtil;

public class TxMessage {
    public static void trace(String title, String desc) {
        TraceContext ctx = TraceContextManager.getLocalContext();
        if (ctx == null) {
            return;
        }
        MessageStep step = new MessageStep();
        step.hash = HashUtil.hash(title);
        DataTextAgent.MESSAGE.add(step.hash, title);
        step.start_time = ctx.getElapsedTime();
        step.desc = desc;
        ctx.profile.add(step);
    }
}
