/*
 * Each exchange opens an AINioSocketConnector, sends one request through the given handler, and
 * blocks until the session closes. It then reads whatever the handler stored under the session
 * attribute TransReturn. Tests upload a batch through EcmStandIn first, then select its file ids,
 * look up a page index or delete files on the class-wide server on 9527. A silent acceptor checks
 * that a server that never answers still lets the exchange end.
 */
package almevia.psbc.teamsun.networkio.socket.client.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.almevia.plugin.tygm.entity.FileList;
import com.psbc.teamsun.bean.DeleteFileRequ;
import com.psbc.teamsun.bean.DeleteFileResp;
import com.psbc.teamsun.bean.SelectFileIdRequ;
import com.psbc.teamsun.bean.SelectFileIdResp;
import com.psbc.teamsun.bean.SelectPageIndexRequ;
import com.psbc.teamsun.bean.SelectPageIndexResp;

import almevia.psbc.teamsun.networkio.EcmStandIn;
import almevia.psbc.teamsun.networkio.socket.client.connector.AINioSocketConnector;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SELECT_FILE_ID, SELECT_PAGE_INDEX and DELETE_FILE, each through an AINioSocketConnector.
 */
public class FileAccessHandlersTest {

    @ClassRule
    public static EcmStandIn server = new EcmStandIn();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Object exchange(IoHandler handler, Object requ) throws Exception {
        // Uses the port of the server EcmStandIn starts for the class.
        return exchange(handler, requ, 9527);
    }

    private static Object exchange(IoHandler handler, Object requ, int port) throws Exception {
        AINioSocketConnector client = new AINioSocketConnector("127.0.0.1", port);
        client.setHandler(handler);
        IoSession session = client.connect(requ, true);
        session.getConfig().setReaderIdleTime(2); // not the connector's 60 s, for a server that never answers
        // Blocks until the session closes, either after the handler has its answer or when the
        // idle time ends it.
        session.getCloseFuture().awaitUninterruptibly();
        // Closes the connector so its threads finish; the thread check in
        // selectFileIdListsTheBatch depends on this.
        client.close();
        // null when the session closed without the handler storing a result.
        return session.getAttribute("TransReturn");
    }

    /**
     * busi is inserted as raw JSON, so callers pass an object text such as {"batchId":"S1"}.
     */
    private static String access(String opeType, String busi) {
        return "{\"sysHead\":{\"opeType\":\"" + opeType + "\"},\"busi\":" + busi + "}";
    }

    /**
     * Set by the select callback to the thread it ran on, so the test can check that this thread
     * ends after the connector closes.
     */
    private static Thread handlerThread;

    private static SelectFileIdResp selectFileIds(String batchId) throws Exception {
        SelectFileIdRequ requ = new SelectFileIdRequ();
        requ.setPickUpJson(access("T02101", "{\"batchId\":\"" + batchId + "\"}"));
        requ.setCallBakI((statu, rate) -> handlerThread = Thread.currentThread());
        return (SelectFileIdResp) exchange(new SelectFileIdHandler(), requ);
    }

    private static DeleteFileResp delete(String... fileIds) throws Exception {
        DeleteFileRequ requ = new DeleteFileRequ();
        // fastjson turns the ids into a JSON array of strings.
        requ.setPickUpJson(access("T04101", "{\"fileIds\":" + JSONObject.toJSONString(fileIds) + "}"));
        return (DeleteFileResp) exchange(new DeleteFileHandler(), requ);
    }

    @Test
    public void selectFileIdListsTheBatch() throws Exception {
        List<FileList> files = EcmStandIn.upload("S1", tmp.newFolder(), "a.jpg", "b.jpg");
        SelectFileIdResp resp = selectFileIds("S1");
        assertEquals("0", resp.getOpeResult());
        // opeDesc lists the batch's file ids in upload order.
        assertEquals(Arrays.asList(files.get(0).getFileId(), files.get(1).getFileId()), resp.getOpeDesc());
        // The first map in getFileLists holds file names keyed by file id, including b.jpg's id.
        assertEquals("b.jpg", resp.getFileLists().get(0).get(files.get(1).getFileId()));
        // the connector's close ends the thread that ran the handler
        handlerThread.join(5000);
        assertFalse(handlerThread.isAlive());

        // the server's 104 for a batch it doesn't hold: its desc is a text, not a list of files
        resp = selectFileIds("S1_none");
        assertEquals("1", resp.getOpeResult());
        assertEquals(Collections.emptyList(), resp.getOpeDesc());
    }

    @Test
    public void selectPageIndexAnswersTheRawReply() throws Exception {
        List<FileList> files = EcmStandIn.upload("P1", tmp.newFolder(), "a.jpg", "b.jpg");
        SelectPageIndexRequ requ = new SelectPageIndexRequ();
        requ.setPickUpJson(access("T02102", "{\"fileIds\":[\"" + files.get(1).getFileId() + "\"]}"));
        SelectPageIndexResp resp = (SelectPageIndexResp) exchange(new SelectPageIndexHandler(), requ);
        assertEquals("0", resp.getOpeResult());
        // opeDesc is the server's reply as raw JSON text; the second file uploaded has page index
        // 2.
        assertEquals(2, JSONObject.parseObject(resp.getOpeDesc()).getJSONArray("desc").getJSONObject(0).getIntValue("pageIndex"));

        // The same request object is reused with an id the server does not hold, which gives
        // result 1.
        requ.setPickUpJson(access("T02102", "{\"fileIds\":[\"P1_none\"]}"));
        assertEquals("1", ((SelectPageIndexResp) exchange(new SelectPageIndexHandler(), requ)).getOpeResult());
    }

    @Test
    public void deleteRemovesTheFileFromItsBatch() throws Exception {
        List<FileList> files = EcmStandIn.upload("R1", tmp.newFolder(), "a.jpg", "b.jpg");
        String first = files.get(0).getFileId();
        String second = files.get(1).getFileId();

        // one unknown id refuses the whole request
        assertEquals("1", delete(first, "R1_none").getOpeResult());
        // Both ids are still listed, so the refused request removed nothing.
        assertEquals(Arrays.asList(first, second), selectFileIds("R1").getOpeDesc());

        DeleteFileResp resp = delete(first);
        assertEquals("0", resp.getOpeResult());
        // A successful delete answers the server's success text in opeDesc.
        assertEquals("删除成功", resp.getOpeDesc());
        assertEquals(Arrays.asList(second), selectFileIds("R1").getOpeDesc());

        // Deleting the last file leaves the batch answering 0 with no ids, not the 1 that an
        // unknown batch gets.
        delete(second);
        SelectFileIdResp empty = selectFileIds("R1");
        assertEquals("0", empty.getOpeResult());
        assertEquals(Collections.emptyList(), empty.getOpeDesc());
    }

    @Test(timeout = 20000)
    public void aServerThatNeverAnswersEndsTheSessionAtTheIdleTime() throws Exception {
        // IoHandlerAdapter does nothing with incoming frames, so no answer is ever sent.
        NioSocketAcceptor silent = EcmStandIn.acceptor(new IoHandlerAdapter());
        try {
            int port = silent.getLocalAddress().getPort();
            SelectPageIndexRequ page = new SelectPageIndexRequ();
            page.setPickUpJson(access("T02102", "{\"fileIds\":[]}"));
            // After 2 s idle the session ends with no TransReturn set; the 20 s test timeout
            // covers both exchanges if a session never closes.
            assertNull(exchange(new SelectPageIndexHandler(), page, port));
            DeleteFileRequ delete = new DeleteFileRequ();
            delete.setPickUpJson(access("T04101", "{\"fileIds\":[]}"));
            assertNull(exchange(new DeleteFileHandler(), delete, port));
        } finally {
            silent.dispose(true);
        }
    }
}
