// Stand-in for the agent's profile: push opens a step under the current one, pop closes it, add puts one under it.
package valvadex.agent.trace;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import valvadex.lang.step.Step;

public class Profile {
    public final List<Step> steps = new ArrayList<>();
    private final Deque<Step> open = new ArrayDeque<>();

    public synchronized void add(Step step) {
        (open.isEmpty() ? steps : open.peek().children).add(step);
    }

    public synchronized void push(Step step) {
        add(step);
        open.push(step);
    }

    public synchronized void pop(Step step) {
        open.remove(step);
    }
}
