// Stand-in for the agent's API: what an outbound call goes to.
package valvadex.agent.api.trace;

public class HttpCallSpec {
    public String driver, host, url;
    public int port;
    public long stepId;
}
