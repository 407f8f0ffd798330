// Stand-in for the agent's profile step: its start offset in the transaction, its text's hash and the steps under it.
package valvadex.lang.step;

import java.util.ArrayList;
import java.util.List;

public abstract class Step {
    public int start_time;
    public int hash;
    public final List<Step> children = new ArrayList<>();
}
