// Stand-in for the agent's method step; its name is DataTextAgent.METHOD's text for the hash.
package valvadex.lang.step;

import valvadex.agent.data.DataTextAgent;

public class MethodStepX extends Step {
    public int elapsed;
    public String exception;

    public String toString() {
        return "method " + DataTextAgent.METHOD.get(hash) + " " + elapsed + "ms" + (exception == null ? "" : " error=" + exception);
    }
}
