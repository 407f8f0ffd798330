// Stand-in for the agent's API: placeholders that the weaver replaces with a call to the target's own body.
package valvadex.agent.api.weaving;

import java.io.IOException;

public class OriginMethod {
    public static void call() {
        throw new IllegalStateException("not woven");
    }

    public static void callIOException() throws IOException {
        throw new IllegalStateException("not woven");
    }
}
