// Stand-in for the agent's utility: cuts a text to its first max characters.
package valvadex.util;

public class StringUtil {
    public static String limiting(String text, int max) {
        return text.length() > max ? text.substring(0, max) : text;
    }
}
