// Stand-in for the agent's utility: an IP address's bytes.
package valvadex.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IPUtil {
    public static byte[] toBytes(String ip) throws UnknownHostException {
        return InetAddress.getByName(ip).getAddress();
    }
}
