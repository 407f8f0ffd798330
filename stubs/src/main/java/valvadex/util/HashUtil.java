// Stand-in for the agent's utility: a text's hash.
package valvadex.util;

public class HashUtil {
    public static int hash(String text) {
        return text.hashCode();
    }
}
