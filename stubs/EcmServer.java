/*
 * Stand-in for the bank's ECM image content server, which can't be had here.
 * It speaks ../shared/ecm-protocol.md over the project's own frames (TransCoderFactory) on
 * 127.0.0.1 and keeps batches of uploaded files in memory; every answer is computed from the
 * request and the stored files, and each error case answers 104 {"result":1,"desc":"…"}.
 * java EcmServer [port] (9527 when none is given) runs until it is killed; tests use start/stop.
 */
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.psbc.teamsun.utils.ConstantUtil.OpeType;
import com.psbc.teamsun.utils.ConstantUtil.RequestMessage;

import almevia.psbc.teamsun.networkio.bean.TransPojo;
import almevia.psbc.teamsun.networkio.socket.client.coder.TransCoderFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class EcmServer extends IoHandlerAdapter {
    private static final Logger logger = Logger.getLogger(EcmServer.class);
    private static final int CHUNK = 30720;
    private static NioSocketAcceptor acceptor;

    /** batchId -> its files, in batch order */
    private final Map<String, List<StoredFile>> batches = new HashMap<String, List<StoredFile>>();
    private int fileNumber;

    private static class StoredFile {
        String fileId;
        String fileName;
        byte[] bytes;
        String vchType;
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 9527);
    }

    public static synchronized void start(int port) throws IOException {
        acceptor = new NioSocketAcceptor();
        acceptor.setReuseAddress(true);
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TransCoderFactory()));
        acceptor.setHandler(new EcmServer());
        acceptor.bind(new InetSocketAddress("127.0.0.1", port));
        logger.info("ECM stand-in listening on 127.0.0.1:" + port);
    }

    public static synchronized void stop() {
        acceptor.dispose(true);
        acceptor = null;
    }

    @Override
    public void messageReceived(IoSession session, Object message) throws Exception {
        TransPojo request = (TransPojo) message;
        int flag = request.getTransFlag();
        byte[] body = request.getBody();
        boolean json = flag == RequestMessage.UP_MESSAGE || flag == RequestMessage.FILE_ACCESS
                || flag == RequestMessage.FILE_DOWNLOAD || flag == RequestMessage.CONTENT_OPERATE;
        logger.info("request flag " + flag + (json ? " " + new String(body, StandardCharsets.UTF_8)
                : ", " + body.length + " bytes"));
        try {
            synchronized (batches) {
                answer(session, flag, json ? JSONObject.parseObject(new String(body, StandardCharsets.UTF_8)) : null, body);
            }
        } catch (Exception e) {
            replyJson(session, 104, json("result", 1, "desc", String.valueOf(e.getMessage())));
        }
    }

    @Override
    public void exceptionCaught(IoSession session, Throwable cause) {
        logger.info("session error: " + cause);
        session.close(true);
    }

    private void answer(IoSession session, int flag, JSONObject request, byte[] body) throws IOException {
        switch (flag) {
        case RequestMessage.UP_MESSAGE:
            session.setAttribute("fileSize", Long.parseLong(request.getString("fileSize")));
            session.setAttribute("upload", new ByteArrayOutputStream());
            replyJson(session, 101, json("result", 0, "upLoadPoint", 0, "desc", "ready for " + request.getString("zipName")));
            break;
        case RequestMessage.FILE_BYTES:
            upload(session).write(body);
            break;
        case RequestMessage.FILE_EOF:
            replyJson(session, 103, store(session));
            break;
        case RequestMessage.FILE_ACCESS:
            access(session, request);
            break;
        case RequestMessage.FILE_DOWNLOAD:
            download(session, request.getJSONObject("busi").getString("batchId"));
            break;
        case RequestMessage.CONTENT_OPERATE:
            if (!OpeType.CUT_RESULT.equals(request.getJSONObject("sysHead").getString("opeType"))) {
                throw new IllegalArgumentException("unknown opeType for content operate");
            }
            JSONArray cuts = new JSONArray();
            for (StoredFile file : batch(request.getJSONObject("busi").getString("batchId"))) {
                cuts.add(json("fileId", file.fileId, "fileName", file.fileName, "vchType", file.vchType));
            }
            replyJson(session, 110, json("result", 0, "desc", cuts));
            break;
        default:
            throw new IllegalArgumentException("unknown request flag " + flag);
        }
    }

    private static ByteArrayOutputStream upload(IoSession session) {
        ByteArrayOutputStream upload = (ByteArrayOutputStream) session.getAttribute("upload");
        if (upload == null) {
            throw new IllegalStateException("no upload head was sent");
        }
        return upload;
    }

    /** FILE_EOF: checks the size, reads the ZIP and stores its files in the batch of index.json */
    private JSONObject store(IoSession session) throws IOException {
        byte[] zip = upload(session).toByteArray();
        session.removeAttribute("upload");
        if (zip.length != (Long) session.getAttribute("fileSize")) {
            throw new IllegalArgumentException("received " + zip.length + " bytes, announced " + session.getAttribute("fileSize"));
        }
        JSONObject index = null;
        List<StoredFile> files = new ArrayList<StoredFile>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
                byte[] bytes = readAll(in);
                if ("index.json".equals(entry.getName())) {
                    index = JSONObject.parseObject(new String(bytes, StandardCharsets.UTF_8));
                } else {
                    StoredFile file = new StoredFile();
                    file.fileName = entry.getName();
                    file.bytes = bytes;
                    files.add(file);
                }
            }
        }
        String batchId = index == null || index.getJSONObject("busi") == null ? null
                : index.getJSONObject("busi").getString("batchId");
        if (batchId == null || files.isEmpty()) {
            throw new IllegalArgumentException("the ZIP needs index.json with busi.batchId and at least one file");
        }
        JSONArray vchTypes = index.getJSONArray("vchType");
        List<StoredFile> batch = batches.get(batchId);
        if (batch == null) {
            batch = new ArrayList<StoredFile>();
            batches.put(batchId, batch);
        }
        for (int i = 0; i < files.size(); i++) {
            StoredFile file = files.get(i);
            file.fileId = batchId + "_" + (++fileNumber);
            file.vchType = vchTypes != null && i < vchTypes.size() ? vchTypes.getString(i) : "0";
            batch.add(file);
        }
        return json("result", 0, "desc", "上传成功", "map", json("batchId", batchId));
    }

    /** FILE_ACCESS: told apart by sysHead.opeType */
    private void access(IoSession session, JSONObject request) {
        String opeType = request.getJSONObject("sysHead").getString("opeType");
        JSONObject busi = request.getJSONObject("busi");
        Object desc;
        if (OpeType.SELECT_FILE_ID.equals(opeType)) {
            JSONArray ids = new JSONArray();
            for (StoredFile file : batch(busi.getString("batchId"))) {
                ids.add(json("fileId", file.fileId, "fileName", file.fileName));
            }
            desc = ids;
        } else if (OpeType.SELECT_PAGE_INDEX.equals(opeType)) {
            JSONArray pages = new JSONArray();
            for (String fileId : busi.getJSONArray("fileIds").toJavaList(String.class)) {
                List<StoredFile> batch = batchOf(fileId);
                pages.add(json("fileId", fileId, "pageIndex", indexOf(batch, fileId) + 1));
            }
            desc = pages;
        } else if (OpeType.PICK_UP.equals(opeType)) {
            List<StoredFile> batch = batch(busi.getString("batchId"));
            IoBuffer out = IoBuffer.allocate(1024).setAutoExpand(true);
            out.putInt(0);
            putString(out, "调阅成功");
            out.putInt(batch.size());
            String firstName = batch.isEmpty() ? "" : batch.get(0).fileName;
            putString(out, firstName.substring(firstName.lastIndexOf('.') + 1));
            putString(out, "1");
            for (StoredFile file : batch) {
                out.putInt(file.bytes.length);
                out.put(file.bytes);
            }
            out.flip();
            byte[] bytes = new byte[out.remaining()];
            out.get(bytes);
            reply(session, 105, bytes);
            return;
        } else if (OpeType.DELETE_FILE.equals(opeType)) {
            List<String> fileIds = busi.getJSONArray("fileIds").toJavaList(String.class);
            for (String fileId : fileIds) {
                batchOf(fileId);
            }
            for (String fileId : fileIds) {
                List<StoredFile> batch = batchOf(fileId);
                batch.remove(indexOf(batch, fileId));
            }
            desc = "删除成功";
        } else {
            throw new IllegalArgumentException("unknown opeType " + opeType);
        }
        replyJson(session, 105, json("result", "0", "desc", desc));
    }

    /** FILE_DOWNLOAD: 106 [result, desc, n], then 107 name, 111 size, 108 chunks, 109 a file */
    private void download(IoSession session, String batchId) {
        List<StoredFile> batch = batch(batchId);
        if (batch.isEmpty()) {
            throw new IllegalArgumentException("batch " + batchId + " is empty");
        }
        IoBuffer head = IoBuffer.allocate(64).setAutoExpand(true);
        head.putInt(0);
        putString(head, "下载开始");
        head.putInt(batch.size());
        head.flip();
        byte[] headBytes = new byte[head.remaining()];
        head.get(headBytes);
        reply(session, 106, headBytes);
        for (StoredFile file : batch) {
            reply(session, 107, file.fileName.getBytes(StandardCharsets.UTF_8));
            reply(session, 111, String.valueOf(file.bytes.length).getBytes(StandardCharsets.UTF_8));
            for (int from = 0; from < file.bytes.length; from += CHUNK) {
                reply(session, 108, Arrays.copyOfRange(file.bytes, from, Math.min(from + CHUNK, file.bytes.length)));
            }
            reply(session, 109, null);
        }
    }

    private List<StoredFile> batch(String batchId) {
        List<StoredFile> batch = batches.get(batchId);
        if (batch == null) {
            throw new IllegalArgumentException("unknown batch " + batchId);
        }
        return batch;
    }

    private List<StoredFile> batchOf(String fileId) {
        for (List<StoredFile> batch : batches.values()) {
            if (indexOf(batch, fileId) >= 0) {
                return batch;
            }
        }
        throw new IllegalArgumentException("unknown fileId " + fileId);
    }

    private static int indexOf(List<StoredFile> batch, String fileId) {
        for (int i = 0; i < batch.size(); i++) {
            if (batch.get(i).fileId.equals(fileId)) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject(true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    private static byte[] readAll(ZipInputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int len; (len = in.read(buffer)) > 0;) {
            bytes.write(buffer, 0, len);
        }
        return bytes.toByteArray();
    }

    private static void putString(IoBuffer buffer, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    private static void replyJson(IoSession session, int flag, JSONObject answer) {
        logger.info("answer " + flag + " " + answer);
        reply(session, flag, answer.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(IoSession session, int flag, byte[] body) {
        session.write(new TransPojo(flag, body));
    }
}
