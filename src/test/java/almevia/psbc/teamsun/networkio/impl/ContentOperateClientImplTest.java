package almevia.psbc.teamsun.networkio.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONArray;
import com.psbc.teamsun.bean.ContentOperateRequ;
import com.psbc.teamsun.bean.ContentOperateResp;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;

import almevia.psbc.teamsun.networkio.EcmStandIn;
import almevia.psbc.teamsun.networkio.bean.TransPojo;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContentOperateClientImplTest {

    @ClassRule
    public static EcmStandIn server = new EcmStandIn();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static ContentOperateRequ request(int port, String opeType, String batchId) {
        ContentOperateRequ requ = new ContentOperateRequ();
        requ.setServerIP("127.0.0.1");
        requ.setPort(port);
        requ.setOperateJson("{\"sysHead\":{\"opeType\":\"" + opeType + "\"},\"busi\":{\"batchId\":\"" + batchId + "\"}}");
        return requ;
    }

    @Test
    public void contentOperateAnswersResultAndDesc() throws Exception {
        // Uploads a.jpg as batch C1 first, so the query that follows has a file to list.
        EcmStandIn.upload("C1", tmp.newFolder(), "a.jpg");
        ContentOperateResp resp = new ContentOperateClientImpl().contentOperate(request(9527, "T05101", "C1"));
        assertEquals(0, resp.getResult());
        // desc is a JSON array in text form, and each entry names a file under fileName.
        assertEquals("a.jpg", JSONArray.parseArray(resp.getDesc()).getJSONObject(0).getString("fileName"));

        // the server's 104 comes back as its result and desc
        resp = new ContentOperateClientImpl().contentOperate(request(9527, "T09999", "C1"));
        // An opeType the server does not handle comes back as result 1, not as an exception.
        assertEquals(1, resp.getResult());
    }

    @Test
    public void contentOperateWithNoAnswerFails() throws Exception {
        // Closes the session on the first frame without answering, so the client gets nothing
        // back.
        NioSocketAcceptor acceptor = EcmStandIn.acceptor(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                session.closeNow();
            }
        });
        try {
            // contentOperate turns the missing answer into AlmeviaPsbcPluginException; fail is
            // reached only if it returns normally.
            new ContentOperateClientImpl().contentOperate(request(acceptor.getLocalAddress().getPort(), "T05101", "N0"));
            fail("no answer came back");
        } catch (AlmeviaPsbcPluginException expected) {
        } finally {
            acceptor.dispose(true);
        }
    }

    @Test
    public void sentMessageContentDeliversTheFrameAndCloses() throws Exception {
        // Holds the frame and the close event; capacity 4 leaves room to spare, and add throws if
        // it ever fills.
        BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(4);
        NioSocketAcceptor acceptor = EcmStandIn.acceptor(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                // Runs on the I/O thread; the queue hands each event over to the test thread,
                // which waits on poll.
                events.add(message);
            }

            @Override
            public void sessionClosed(IoSession session) {
                events.add("closed");
            }
        });
        try {
            ContentOperateRequ requ = request(acceptor.getLocalAddress().getPort(), "T05101", "N1");
            new ContentOperateClientImpl().sentMessageContent(requ);
            // poll gives null after 10 s, and the cast then leads to a NullPointerException that
            // fails the test.
            TransPojo frame = (TransPojo) events.poll(10, TimeUnit.SECONDS);
            // sentMessageContent sends flag 10, with the operation JSON as its UTF-8 body.
            assertEquals(10, frame.getTransFlag());
            assertArrayEquals(requ.getOperateJson().getBytes("UTF-8"), frame.getBody());
            // The close follows the frame without any answer from this handler, so the client
            // closes once it has sent.
            assertEquals("closed", events.poll(10, TimeUnit.SECONDS));
        } finally {
            acceptor.dispose(true);
        }
    }
}
