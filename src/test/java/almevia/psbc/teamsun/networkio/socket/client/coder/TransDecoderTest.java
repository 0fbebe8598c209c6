/*
 * Feeds TransDecoder slices of frames built by TransPojo.toTransBuffer, one decode call per slice
 * as if each were a socket read. A ProtocolCodecSession supplies the session, and its decoder
 * output queue collects the decoded TransPojo objects for the checks. JUnit makes a new instance
 * for each test, so no leftover bytes carry over.
 */
package almevia.psbc.teamsun.networkio.socket.client.coder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import almevia.psbc.teamsun.networkio.bean.TransPojo;

import java.net.SocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.junit.Before;
import org.junit.Test;

public class TransDecoderTest {

    private final TransDecoder decoder = new TransDecoder();
    private final ProtocolCodecSession session = new ProtocolCodecSession();

    @Before
    public void streamTransport() {
        // a socket's reads may split frames: the decoder keeps what it can't decode yet
        session.setTransportMetadata(new DefaultTransportMetadata("test", "stream", false, true,
                SocketAddress.class, IoSessionConfig.class, Object.class));
    }

    /**
     * Copies bytes from index from up to, but not including, to into a fresh buffer, so each call
     * looks like a separate read.
     */
    private void read(byte[] bytes, int from, int to) throws Exception {
        byte[] part = new byte[to - from];
        System.arraycopy(bytes, from, part, 0, part.length);
        decoder.decode(session, IoBuffer.wrap(part), session.getDecoderOutput());
    }

    private static byte[] frame(int flag, byte[] body) throws Exception {
        IoBuffer buffer = new TransPojo(flag, body).toTransBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Takes the next decoded frame, or null if none is queued.
     */
    private TransPojo decoded() {
        return (TransPojo) session.getDecoderOutputQueue().poll();
    }

    @Test
    public void aSplitFrameWaitsForItsRest() throws Exception {
        byte[] frame = frame(105, new byte[] {1, 2, 3, 4, 5});
        // Six bytes hold the 4-byte length and only half of the flag, so nothing is emitted and
        // the bytes are kept for the next read.
        read(frame, 0, 6);
        assertTrue(session.getDecoderOutputQueue().isEmpty());
        // The rest completes the 13-byte frame: length 9, flag 105, then 5 body bytes.
        read(frame, 6, frame.length);
        TransPojo pojo = decoded();
        assertEquals(105, pojo.getTransFlag());
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, pojo.getBody());
    }

    @Test
    public void twoFramesInOneReadBothDecode() throws Exception {
        byte[] first = frame(107, new byte[] {9});
        // A null body gives a frame of length 4; it decodes with an empty body, not a null one.
        byte[] second = frame(109, null);
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        read(both, 0, both.length);
        assertArrayEquals(new byte[] {9}, decoded().getBody());
        TransPojo end = decoded();
        assertEquals(109, end.getTransFlag());
        assertEquals(0, end.getBody().length);
    }

    @Test(expected = ProtocolDecoderException.class)
    public void aLengthUnderFourIsRefused() throws Exception {
        // A length of 3 cannot even cover the 4-byte flag, so the decoder throws instead of
        // waiting for more bytes.
        read(new byte[] {0, 0, 0, 3, 0, 0, 0}, 0, 7);
    }
}
