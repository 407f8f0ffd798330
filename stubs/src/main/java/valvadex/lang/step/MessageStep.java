// Stand-in for the agent's message step; its title is DataTextAgent.MESSAGE's text for the hash.
package valvadex.lang.step;

import valvadex.agent.data.DataTextAgent;

public class MessageStep extends Step {
    public String desc;

    public String toString() {
        return "message " + DataTextAgent.MESSAGE.get(hash) + ": " + String.valueOf(desc).trim().replace("\n", " | ");
    }
}
