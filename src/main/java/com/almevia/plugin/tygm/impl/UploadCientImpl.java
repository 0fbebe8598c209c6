/*
 * Uploads local files as one ZIP batch, then asks the server which file ids and page numbers the
 * batch now holds. uploadFile resolves the server from the request's location and areaCode. It
 * builds an in-memory ZIP with index.json (the request itself) followed by the files, and sends it
 * through the network upload client. If that succeeds, it runs two more exchanges, each on a fresh
 * connection: a file-id query for the batch, then a page-index query for those ids, both reusing
 * the caller's sysHead with a new operation code. The two answers are joined by file id into
 * FileList records, in the order the server listed the ids.
 */
package com.almevia.plugin.tygm.impl;

import com.alibaba.fastjson.JSONObject;
import com.almevia.plugin.tygm.entity.FileList;
import com.almevia.plugin.tygm.entity.UploadFileResp;
import com.almevia.plugin.tygm.exception.AlmeviaPluginException;
import com.almevia.plugin.tygm.interfase.CallBakI;
import com.almevia.plugin.tygm.interfase.UploadCientI;
import com.almevia.plugin.tygm.util.ServerConfig;
import com.psbc.teamsun.bean.SelectFileIdRequ;
import com.psbc.teamsun.bean.SelectFileIdResp;
import com.psbc.teamsun.bean.SelectPageIndexRequ;
import com.psbc.teamsun.bean.SelectPageIndexResp;
import com.psbc.teamsun.bean.UploadFileRequ;
import com.psbc.teamsun.exception.AlmeviaPsbcPluginException;
import com.psbc.teamsun.utils.ConstantUtil;

import almevia.psbc.teamsun.networkio.socket.client.connector.AINioSocketConnector;
import almevia.psbc.teamsun.networkio.socket.client.handler.SelectFileIdHandler;
import almevia.psbc.teamsun.networkio.socket.client.handler.SelectPageIndexHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IoSession;

/**
 * 影像上传：文件与请求报文（index.json）压缩后上传，再查询批次的文件索引号和页码
 */
public class UploadCientImpl implements UploadCientI {
    private static final Logger logger = Logger.getLogger(UploadCientImpl.class);

    @Override
    public UploadFileResp uploadFile(String param, List<String> files, CallBakI callBakI)
            throws AlmeviaPluginException {
        JSONObject request = JSONObject.parseObject(param);
        ServerConfig server = ServerConfig.of(request.getString("location"), request.getString("areaCode"));
        // busi.batchId is required. It names the ZIP and sets the scope of both follow-up queries.
        String batchId = request.getJSONObject("busi").getString("batchId");
        logger.info("开始上传批次：" + batchId + " 文件数：" + files.size());
        try {
            UploadFileRequ uploadFileRequ = new UploadFileRequ();
            uploadFileRequ.setServerIP(server.getIp());
            uploadFileRequ.setPort(server.getPort());
            // For example, batch B1 is sent as B1.zip.
            uploadFileRequ.setZipName(batchId + ".zip");
            // The whole archive is built in memory before sending, so its size is limited by the
            // heap.
            uploadFileRequ.setUploadFileInputStream(new ByteArrayInputStream(zip(param, files)));
            uploadFileRequ.setCallBakI(callBakI);
            uploadFileRequ.setRepeat_num(0);
            com.psbc.teamsun.bean.UploadFileResp uploadResp =
                    new almevia.psbc.teamsun.networkio.impl.UploadCientImpl().uploadTheFileOfZIP(uploadFileRequ);
            if (uploadResp == null) {
                throw new AlmeviaPluginException("上传批次" + batchId + "无返回结果");
            }
            // A non-zero server result is returned rather than thrown, together with an empty file
            // list, so the caller can still read the code.
            if (uploadResp.getResult() != 0) {
                logger.info("上传失败：" + uploadResp.getDesc());
                return new UploadFileResp(String.valueOf(uploadResp.getResult()), new ArrayList<FileList>());
            }

            // The caller's sysHead is copied into each query, so every field except opeType
            // carries over.
            JSONObject sysHead = request.getJSONObject("sysHead");
            SelectFileIdRequ selectFileIdRequ = new SelectFileIdRequ();
            selectFileIdRequ.setPickUpJson(subRequest(sysHead, ConstantUtil.OpeType.SELECT_FILE_ID, "batchId", batchId));
            selectFileIdRequ.setCallBakI(callBakI);
            SelectFileIdResp selectFileIdResp =
                    (SelectFileIdResp) exchange(server, new SelectFileIdHandler(), selectFileIdRequ);
            // Results here are compared as strings and only "0" counts as success. Unlike the
            // upload step, a failure here throws.
            if (!"0".equals(selectFileIdResp.getOpeResult())) {
                throw new AlmeviaPluginException("文件索引号查询失败：" + selectFileIdResp.getOpeResult());
            }
            // opeDesc holds the batch's file ids in server order, and that order sets the order of
            // the returned list.
            List<String> fileIds = selectFileIdResp.getOpeDesc();
            // Only the first map is read; it maps each file id to its file name.
            Map<String, String> fileNames = selectFileIdResp.getFileLists().get(0);

            SelectPageIndexRequ selectPageIndexRequ = new SelectPageIndexRequ();
            // The id list is sent as a JSON array under busi.fileIds.
            selectPageIndexRequ.setPickUpJson(subRequest(sysHead, ConstantUtil.OpeType.SELECT_PAGE_INDEX, "fileIds", fileIds));
            selectPageIndexRequ.setCallBakI(callBakI);
            SelectPageIndexResp selectPageIndexResp =
                    (SelectPageIndexResp) exchange(server, new SelectPageIndexHandler(), selectPageIndexRequ);
            if (!"0".equals(selectPageIndexResp.getOpeResult())) {
                throw new AlmeviaPluginException("页码查询失败：" + selectPageIndexResp.getOpeDesc());
            }
            Map<String, Integer> pageIndexes = new HashMap<String, Integer>();
            // The raw reply is parsed here. For example, {"desc":[{"fileId":"F1","pageIndex":1}]}
            // gives the mapping F1 -> 1.
            for (Object page : JSONObject.parseObject(selectPageIndexResp.getOpeDesc()).getJSONArray("desc")) {
                pageIndexes.put(((JSONObject) page).getString("fileId"), ((JSONObject) page).getInteger("pageIndex"));
            }

            List<FileList> fileLists = new ArrayList<FileList>();
            for (String fileId : fileIds) {
                // Each id is joined with its name from the first query and its page from the
                // second.
                fileLists.add(new FileList(fileId, fileNames.get(fileId), pageIndexes.get(fileId)));
            }
            logger.info("上传批次" + batchId + "完成，批次文件数：" + fileLists.size());
            return new UploadFileResp("0", fileLists);
        } catch (AlmeviaPsbcPluginException | IOException e) {
            throw new AlmeviaPluginException(e.getMessage());
        }
    }

    /**
     * 追加上传：后台按批次号追加，与上传同一流程
     */
    @Override
    public UploadFileResp addUploadFile(String param, List<String> files, CallBakI callBakI)
            throws AlmeviaPluginException {
        // Appending uses the same flow. The file-id query asks for the whole batch, so the
        // returned list includes files from earlier uploads as well as the new ones.
        return uploadFile(param, files, callBakI);
    }

    /**
     * 压缩包：第一项index.json为请求报文，其后按顺序为各文件
     */
    private static byte[] zip(String param, List<String> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("index.json"));
            // The request JSON is written as UTF-8 bytes, whatever the platform charset is.
            zip.write(param.getBytes(StandardCharsets.UTF_8));
            for (String path : files) {
                File file = new File(path);
                // Entries use only the file name, so two paths with the same name in different
                // folders produce a duplicate entry, which ZipOutputStream rejects with an
                // exception.
                zip.putNextEntry(new ZipEntry(file.getName()));
                // Files.copy streams the file into the current entry; the next putNextEntry call
                // closes that entry.
                Files.copy(file.toPath(), zip);
            }
        }
        // The bytes are read only after try-with-resources has closed the ZipOutputStream, which
        // writes the central directory. Reading them earlier would give an incomplete archive.
        return bytes.toByteArray();
    }

    /**
     * 查询报文：沿用调用方的sysHead，替换操作码
     */
    private static String subRequest(JSONObject sysHead, String opeType, String key, Object value) {
        // A new head is built, so the caller's sysHead stays unchanged across both queries.
        JSONObject head = new JSONObject();
        head.putAll(sysHead);
        head.put("opeType", opeType);
        JSONObject busi = new JSONObject();
        busi.put(key, value);
        // For example, key batchId with value B1 gives
        // {"sysHead":{...,"opeType":SELECT_FILE_ID},"busi":{"batchId":"B1"}}.
        JSONObject request = new JSONObject();
        request.put("sysHead", head);
        request.put("busi", busi);
        return request.toJSONString();
    }

    /**
     * 单独建立连接发送请求，等待session关闭后取TransReturn
     */
    private static Object exchange(ServerConfig server, IoHandler handler, Object transData)
            throws AlmeviaPsbcPluginException, AlmeviaPluginException {
        // Each exchange has its own connector, so the two queries never share a session.
        AINioSocketConnector client = new AINioSocketConnector(server.getIp(), server.getPort());
        client.setHandler(handler);
        // transData goes to the connector for the handler to use. The handler has to store its
        // reply under TransReturn before the session closes, because the attribute is read only
        // after close.
        IoSession session = client.connect(transData, true);
        // Blocks with no timeout until the session closes.
        session.getCloseFuture().awaitUninterruptibly();
        Object transReturn = session.getAttribute("TransReturn");
        // The connector is closed before the null check, so it is released on both paths.
        client.close();
        // A session that closed without storing a reply is reported as a plug-in failure.
        if (transReturn == null) {
            throw new AlmeviaPluginException("ECM后台无返回结果");
        }
        return transReturn;
    }
}
