// Stand-in for the agent's API: marks a class that the weaver merges into the class of the same name.
package valvadex.agent.api.weaving;

public @interface Weaving {
}
