/*
 * Tests UploadCientImpl.uploadTheFileOfZIP, which sends a ZIP given as an InputStream. Each ZIP is
 * built in memory: index.json holds the param JSON for its batch, optionally followed by big.jpg
 * made of 40000-byte parts. The cases are a full upload with progress reports to the class-wide
 * server, a retry count, and a resumed upload to a local acceptor that reports a point it already
 * holds.
 */
package almevia.psbc.teamsun.networkio.impl;

import static org.junit.Assert.assertEquals;

import com.psbc.teamsun.bean.UploadFileRequ;
import com.psbc.teamsun.bean.UploadFileResp;

import almevia.psbc.teamsun.networkio.EcmStandIn;
import almevia.psbc.teamsun.networkio.bean.TransPojo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.ClassRule;
import org.junit.Test;

public class UploadCientImplTest {

    @ClassRule
    public static EcmStandIn server = new EcmStandIn();

    /**
     * The callback is a no-op by default, and a test may replace it after this returns.
     */
    private static UploadFileRequ request(int port, String zipName, byte[] zip) {
        UploadFileRequ requ = new UploadFileRequ();
        requ.setServerIP("127.0.0.1");
        requ.setPort(port);
        requ.setZipName(zipName);
        requ.setUploadFileInputStream(new ByteArrayInputStream(zip));
        requ.setCallBakI((statu, rate) -> { });
        return requ;
    }

    /** index.json with the batch id, then big.jpg of the given number of 40000-byte parts */
    private static byte[] zip(String batchId, int parts) throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.json"));
            out.write(EcmStandIn.param(batchId).getBytes(StandardCharsets.UTF_8));
            // With zero parts the ZIP holds index.json alone.
            if (parts > 0) {
                out.putNextEntry(new ZipEntry("big.jpg"));
                // Level 0 stores the parts uncompressed, so the ZIP stays close to 40000 bytes a
                // part; 75 parts come to about 3 MB.
                out.setLevel(0);
            }
            for (int i = 0; i < parts; i++) {
                out.write(EcmStandIn.content("big" + i));
            }
        }
        return zip.toByteArray();
    }

    @Test(timeout = 30000)
    public void uploadsAZipStreamReportingProgressUpToOne() throws Exception {
        float[] rates = new float[2]; // first and last rate reported; a plain store, as a browser's callback
        // -1 marks that no rate has arrived yet, so the first report lands in slot 0 and each
        // later one overwrites slot 1.
        rates[0] = -1;
        UploadFileRequ requ = request(9527, "Z1.zip", zip("Z1", 75)); // about 3 MB, so the handler waits on its writes
        requ.setCallBakI((statu, rate) -> rates[rates[0] < 0 ? 0 : 1] = rate);

        UploadFileResp resp = new UploadCientImpl().uploadTheFileOfZIP(requ);
        assertEquals(0, resp.getResult());
        assertEquals("上传成功", resp.getDesc());
        assertEquals("Z1", resp.getMap().get("batchId"));
        // Progress starts at exactly 0 and ends at exactly 1.
        assertEquals(0f, rates[0], 0f);
        assertEquals(1f, rates[1], 0f);
    }

    @Test(timeout = 30000)
    public void aRetrySendsTheWholeStreamAgain() throws Exception {
        // index.json alone: the server refuses the ZIP at its end, the first time and the retry
        UploadFileRequ requ = request(9527, "Z2.zip", zip("Z2", 0));
        // One retry is allowed, and the result is still 1 because the second attempt is refused
        // like the first.
        requ.setRepeat_num(1);
        assertEquals(1, new UploadCientImpl().uploadTheFileOfZIP(requ).getResult());
    }

    @Test(timeout = 30000)
    public void aResumedUploadSendsTheRestFromTheServersPoint() throws Exception {
        // Counts the body bytes of flag-2 frames. It answers flag 1 with upLoadPoint 30720 and any
        // other flag with the count in desc, always under the frame's flag plus 100.
        NioSocketAcceptor acceptor = EcmStandIn.acceptor(new IoHandlerAdapter() { // holds the first 30720 bytes already
            private int received;

            @Override
            public void messageReceived(IoSession session, Object message) throws Exception {
                TransPojo frame = (TransPojo) message;
                if (frame.getTransFlag() == 2) {
                    received += frame.getBody().length;
                } else {
                    String answer = frame.getTransFlag() == 1 ? "{\"result\":0,\"upLoadPoint\":30720,\"desc\":\"\"}"
                            : "{\"result\":0,\"desc\":\"" + received + "\"}";
                    session.write(new TransPojo(frame.getTransFlag() + 100, answer.getBytes(StandardCharsets.UTF_8)));
                }
            }
        });
        try {
            byte[] zip = zip("Z3", 2);
            UploadFileResp resp = new UploadCientImpl().uploadTheFileOfZIP(request(acceptor.getLocalAddress().getPort(), "Z3.zip", zip));
            assertEquals(0, resp.getResult());
            // The client sends only from 30720 onward, so the count is the ZIP's length less
            // 30720; two parts make a ZIP of just over 80000 bytes, so the count is just over
            // 49280.
            assertEquals(String.valueOf(zip.length - 30720), resp.getDesc());
        } finally {
            acceptor.dispose(true);
        }
    }
}
