/*
 * Bridges string-based callers to upload and download clients: each public method takes a JSON
 * request text with "param" and "path", normalises the path's slashes, hands the work to a client,
 * and flattens the reply into one string. upload and uploadAdd list every entry of the path
 * directory and send their absolute paths, while downLoad passes the path itself to the download
 * client. Caught failures of a client call end in the return value "failed". wLog appends progress
 * lines and stack traces to a log file in the working directory.
 */
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.almevia.plugin.tygm.entity.DownLoadFileResp;
import com.almevia.plugin.tygm.entity.FileList;
import com.almevia.plugin.tygm.entity.UploadFileResp;
import com.almevia.plugin.tygm.exception.AlmeviaPluginException;
import com.almevia.plugin.tygm.impl.DownloadClientImpl;
import com.almevia.plugin.tygm.impl.UploadCientImpl;
import com.almevia.plugin.tygm.interfase.CallBakI;
import com.almevia.plugin.tygm.interfase.DownloadClientI;
import com.almevia.plugin.tygm.interfase.UploadCientI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadFile {
    /**
     * Shared by upload and uploadAdd together with callBakI; downLoad builds its own client and
     * callback as locals instead of using these fields.
     */
    UploadCientI uploadCientI = new UploadCientImpl();
    DownloadClientI downloadClientI = new DownloadClientImpl();
    CallBakI callBakI = new CallBackImpl();

    /**
     * Returns the client's result code, a "|" and a JSON array with fileId, fileName and pageIndex
     * for each returned file, e.g. result R with two files gives "R|[{...},{...}]"; any exception,
     * including a path that is not a directory, yields "failed".
     */
    public String upload(String requestMsg) {
        JSONArray array = new JSONArray();
        String arr = "failed";
        wLog("上传开始");
        try {
            JSONObject json = JSONObject.parseObject(requestMsg);
            // A missing key becomes an empty string; a nested JSON object, as built in main, is
            // re-serialised to JSON text by toString.
            String param = json.get("param") == null ? "" : json.get("param").toString();
            String path = json.get("path") == null ? "" : json.get("path").toString();
            // replaceAll takes a regex, so this pattern matches one backslash; after that a single
            // pass collapses doubled slashes: a\b gives a/b, but a///b only shrinks to a//b.
            path = path.replaceAll("\\\\", "/");
            path = path.replaceAll("//", "/");
            List<String> upload = new ArrayList<>();
            File directory = new File(path);
            // listFiles returns null when the path is not a directory or cannot be read, which
            // makes the sort throw and the method return "failed".
            File[] files = directory.listFiles();
            // File compares by pathname, so files go to the client in name order; uploadAdd skips
            // this and keeps whatever order listFiles gives.
            Arrays.sort(files);
            int i = 0;
            for (File jpgFile : files) {
                i++;
                upload.add(jpgFile.getAbsolutePath());
                System.out.println("上传文件" + i + "路径：" +jpgFile.getAbsolutePath() );
                wLog("上传文件" + i + "路径：" +jpgFile.getAbsolutePath() );
            }
            UploadFileResp resp = uploadCientI.uploadFile(param,upload, callBakI);
            List<FileList> fileLists = resp.getOpeResp();
            String result = resp.getOpeResult();
            for (FileList fileList : fileLists) {
                JSONObject retJson = new JSONObject();
                retJson.put("fileId", fileList.getFileId());
                retJson.put("fileName", fileList.getFileName());
                retJson.put("pageIndex", fileList.getPageIndex());
                array.add(retJson);
            }
            arr = result + "|" + array.toString();
        } catch (Exception e) {
            wLog(getStackTraceAsString(e));
            e.printStackTrace();
        }
        return arr;
    }

    /**
     * Same flow as upload, but calls addUploadFile, does not sort the listing and writes nothing
     * to the log file; the output format and the "failed" fallback are identical.
     */
    public String uploadAdd(String requestMsg) {
        JSONArray array = new JSONArray();
        String arr = "failed";
        try {
            JSONObject json = JSONObject.parseObject(requestMsg);
            String param = json.get("param") == null ? "" : json.get("param").toString();
            String path = json.get("path") == null ? "" : json.get("path").toString();
            path = path.replaceAll("\\\\", "/");
            path = path.replaceAll("//", "/");
            List<String> upload = new ArrayList<>();
            File directory = new File(path);
            File[] files = directory.listFiles();
            for (File jpgFile : files) {
                upload.add(jpgFile.getAbsolutePath());
            }
            UploadFileResp resp = uploadCientI.addUploadFile(param, upload, callBakI);
            List<FileList> fileLists = resp.getOpeResp();
            String result = resp.getOpeResult();
            for (FileList fileList : fileLists) {
                JSONObject retJson = new JSONObject();
                retJson.put("fileId", fileList.getFileId());
                retJson.put("fileName", fileList.getFileName());
                retJson.put("pageIndex", fileList.getPageIndex());
                array.add(retJson);
            }
            arr = result + "|" + array.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr;
    }

    /**
     * Unlike the upload methods, a request that fails to parse, or parses to something other than
     * a JSON object and so fails the cast, returns a parse-error text followed by the stack trace
     * and the raw request rather than "failed".
     */
    public String downLoad(String requestMsg) {
        JSONObject request = new JSONObject();

        wLog("初始化数据：" + requestMsg);

        try {
            /** 解析requestMsg为JSON对象 */
            request = (JSONObject) JSONObject.parse(requestMsg);
        } catch (Exception e) {
            return "JSON解析异常" + getStackTraceAsString(e) + "\n" + requestMsg;
        }

        wLog("解析后：" + request.toString());

        String param = request.get("param") == null ? "" : request.get("param").toString();
        String path = request.get("path") == null ? "" : request.get("path").toString();
        path = path.replaceAll("\\\\", "/");
        path = path.replaceAll("//", "/");
        //调用client下载
        DownloadClientI downloadClientI = new DownloadClientImpl();
        CallBakI callBakI = new CallBackImpl();
        try {
            // The normalised path is passed as the last argument; a null response makes
            // getOpeResult throw, which is caught and ends in "failed".
            DownLoadFileResp downLoadFileResp = downloadClientI.downloadAllTheImage(param, callBakI, path);
            String str = downLoadFileResp.getOpeResult();
            wLog("下载成功，响应码为：" + str);
            return str;
        } catch (AlmeviaPluginException almeviaPluginException) {
            almeviaPluginException.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "failed";
    }

    /**
     * Opens, appends one line with a CRLF ending, and closes javaDebug2.log on every call; the
     * relative name resolves against the process working directory, and an IOException is printed,
     * not rethrown.
     */
    public static void wLog(String log) {
        // 追加写入javaDebug2.log文件
        File f1 = new File("javaDebug2.log");

        FileWriter fw1;
        try {
            fw1 = new FileWriter(f1, true);

            fw1.write(log + "\r\n");
            fw1.flush();
            fw1.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders the full printStackTrace output, including causes, into a String so it can be
     * written to the log or returned to the caller.
     */
    public static String getStackTraceAsString(Throwable tb) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tb.printStackTrace(pw);
        return sw.toString();
    }

    /**
     * Manual run: builds a request with a fixed directory and a parsed JSON param object,
     * serialises it and feeds it to upload, whose return value is discarded.
     */
    public static void main(String[] args) {
        Map<String, Object> map = new HashMap<>();
        map.put("path", "/opt/apps/com.example.browser/Program/Temp/99710640000/IdentifyImg");
        String a = "{\"sysHead\":{\"opeSys\":\"99710640000\",\"opeType\":\"T01101\",\"opeUser\":\"20111111710\",\"opeOrg\":\"1100101\",\"opeTime\":\"20120114081322\"},\"busi\":{\"batchId\":\"202111081110111\",\"tradeDate\":\"20120101\",\"sysCode\":\"99700010000\",\"tradeCode\":\"010105\",\"encryptLevel\":\"0\"},\"location\":\"1\",\"areaCode\":\"98\"}";
        map.put("param", JSONObject.parse(a));

        UploadFile uploadFile = new UploadFile();
        uploadFile.upload(JSONObject.toJSONString(map));
    }
}
