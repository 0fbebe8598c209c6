/*
 * Checks that MinaWriteBufferUtil writes each field at exactly the byte width it is given, and
 * that text wider than its width throws AlmeviaPsbcPluginException; each case reads the bytes back
 * through written().
 */
package almevia.psbc.teamsun.networkio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;

import java.nio.charset.StandardCharsets;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;

public class MinaWriteBufferUtilTest {

    private static byte[] written(IoBuffer buffer) {
        // Flip sets the limit to the write position and rewinds, so only the bytes written so far
        // are copied out.
        buffer.flip();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    @Test
    public void writesAreExactlyTheirWidth() throws Exception {
        IoBuffer buffer = IoBuffer.allocate(64);
        MinaWriteBufferUtil.writeInt(0x01020304, 4, buffer);
        MinaWriteBufferUtil.writeInt(258, 2, buffer);
        // Ints are big-endian and padded on the left with zero bytes, so 5 at width 6 gives
        // 0,0,0,0,0,5.
        MinaWriteBufferUtil.writeInt(5, 6, buffer);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 1, 2, 0, 0, 0, 0, 0, 5}, written(buffer));

        buffer = IoBuffer.allocate(64);
        MinaWriteBufferUtil.writeString("影像", 8, buffer);
        MinaWriteBufferUtil.writeIntAsString(42, 4, buffer);
        MinaWriteBufferUtil.writeLongAsString(7L, 2, buffer);
        // Widths count UTF-8 bytes, so 影像 is 6 bytes plus 2 spaces; 42 at width 4 is right-aligned
        // as "  42", while 7L at width 2 is left-aligned as "7 ".
        assertEquals("影像  42  7 ", new String(written(buffer), StandardCharsets.UTF_8));
    }

    @Test(expected = AlmeviaPsbcPluginException.class)
    public void textLongerThanItsWidthIsRefused() throws Exception {
        MinaWriteBufferUtil.writeString("12345", 4, IoBuffer.allocate(8));
    }
}
