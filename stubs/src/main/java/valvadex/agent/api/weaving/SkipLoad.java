// Stand-in for the agent's API: marks a class that only lets the plug-in compile.
package valvadex.agent.api.weaving;

public @interface SkipLoad {
}
