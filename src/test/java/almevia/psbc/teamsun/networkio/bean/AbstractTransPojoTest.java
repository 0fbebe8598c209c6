/*
 * Checks the frame toTransBuffer writes: a 4-byte length that counts the flag and the body, then a
 * 4-byte flag, then the body. A 3-byte body gives length 7 and 11 bytes in all.
 */
package almevia.psbc.teamsun.networkio.bean;

import static org.junit.Assert.assertEquals;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;

public class AbstractTransPojoTest {

    @Test
    public void toTransBufferWritesLengthFlagAndBody() throws Exception {
        IoBuffer withBody = new TransPojo(2, new byte[] {7, 8, 9}).toTransBuffer();
        assertEquals(11, withBody.remaining());
        assertEquals(7, withBody.getInt()); // flag + body
        assertEquals(2, withBody.getInt());
        assertEquals(7, withBody.get());

        // The one-argument constructor has no body, so the length counts only the flag: 4, and 8
        // bytes in all.
        IoBuffer empty = new TransPojo(3).toTransBuffer();
        assertEquals(8, empty.remaining());
        assertEquals(4, empty.getInt());
        assertEquals(3, empty.getInt());
    }
}
