// Stand-in for the agent's utility: a big-endian int from four bytes.
package valvadex.io;

import java.nio.ByteBuffer;

public class DataInputX {
    public static int toInt(byte[] bytes, int offset) {
        return ByteBuffer.wrap(bytes, offset, 4).getInt();
    }
}
