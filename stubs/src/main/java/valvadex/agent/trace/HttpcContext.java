// Stand-in for the agent's outbound-call step.
package valvadex.agent.trace;

import valvadex.lang.step.Step;

public class HttpcContext extends Step {
    public String driver, host, url, error;
    public int port, elapsed;
    public long stepId;
    public final long begin = System.currentTimeMillis();

    public String toString() {
        return "call " + driver + " " + host + ":" + port + " " + url + " step=" + stepId + " " + elapsed + "ms"
                + (error == null ? "" : " error=" + error);
    }
}
