/*
 * Runs each bridge job through ReflectJava.main with a JSON request, against the server that the
 * EcmStandIn class rule keeps up for the whole class. Helpers build the request, split the
 * pipe-separated reply into a result code and a JSON array, and check file names with pages
 * numbered from 1. The tests cover upload then download, appending, voucher-type upload and the
 * cut-result query, unknown classes and methods, a missing server entry, a missing folder and the
 * server's refusals.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import almevia.psbc.teamsun.networkio.EcmStandIn;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Assume;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bridge jobs, called the way the browser calls them, against the stand-in ECM server.
 */
public class BridgeTest {

    /**
     * One server is shared by all tests, so each test uses its own batch id to keep the batches
     * apart.
     */
    @ClassRule
    public static EcmStandIn server = new EcmStandIn();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds the bridge request from className, method, path and param. param is parsed first so
     * it nests as a JSON object, not as a quoted string.
     */
    private static String call(String className, String method, String path, String param) {
        JSONObject request = new JSONObject();
        request.put("className", className);
        request.put("method", method);
        request.put("path", path);
        request.put("param", JSONObject.parse(param));
        return ReflectJava.main(new String[] {request.toJSONString()});
    }

    private static JSONArray answer(String reply, String result) {
        // A reply has the form result|json, and the code before the first pipe must equal result;
        // for example, "0|[...]" passes with result "0".
        assertEquals(result, reply.substring(0, reply.indexOf('|')));
        // Only the text between the first and second pipe is parsed as the file array.
        return JSONArray.parseArray(reply.split("\\|")[1]);
    }

    private static void assertFiles(JSONArray files, String... fileNames) {
        // Files must come back in the given order, with pageIndex 1, 2, and so on matching their
        // positions.
        for (int i = 0; i < fileNames.length; i++) {
            assertEquals(fileNames[i], files.getJSONObject(i).getString("fileName"));
            assertEquals(i + 1, files.getJSONObject(i).getIntValue("pageIndex"));
        }
        // The size is checked last, so a reply with extra entries still fails.
        assertEquals(fileNames.length, files.size());
    }

    @Test
    public void uploadThenDownloadGivesBackTheSameFiles() throws Exception {
        // a batch id in Chinese: the requests are UTF-8 on a GBK host too (the tests run with GBK)
        File in = EcmStandIn.folder(tmp.newFolder(), "b.jpg", "a.jpg");
        // The folder is created with b.jpg before a.jpg, yet the reply must list a.jpg first, so
        // the test expects the files in name order.
        JSONArray files = answer(call("UploadFile", "upload", in.getPath(), EcmStandIn.param("上传1")), "0");
        assertFiles(files, "a.jpg", "b.jpg");
        // File ids must start with the batch id and an underscore; substring(0, 4) covers the
        // three-character id plus the underscore.
        assertEquals("上传1_", files.getJSONObject(0).getString("fileId").substring(0, 4));

        File out = tmp.newFolder();
        // A download answers only the result code, with no file list.
        assertEquals("0", call("UploadFile", "downLoad", out.getPath(), EcmStandIn.param("上传1")));
        for (String name : Arrays.asList("a.jpg", "b.jpg")) {
            // A byte-for-byte comparison shows that the round trip leaves the file contents
            // unchanged.
            assertArrayEquals(EcmStandIn.content(name), Files.readAllBytes(new File(out, name).toPath()));
        }
    }

    @Test
    public void uploadAddAppendsToTheBatch() throws Exception {
        call("UploadFile", "upload", EcmStandIn.folder(tmp.newFolder(), "a.jpg", "b.jpg").getPath(), EcmStandIn.param("ADD1"));
        String reply = call("UploadFile", "uploadAdd", EcmStandIn.folder(tmp.newFolder(), "c.jpg").getPath(), EcmStandIn.param("ADD1"));
        // The reply to an append lists the whole batch, with the earlier files first.
        assertFiles(answer(reply, "0"), "a.jpg", "b.jpg", "c.jpg");
    }

    /**
     * Builds a CpUploadFile request whose cutMsg array holds one voucher entry, with CERT_NM a.
     */
    private static String cpUpload(File in, String batchId) {
        JSONObject request = new JSONObject();
        request.put("className", "CpUploadFile");
        request.put("method", "upload");
        request.put("path", in.getPath());
        request.put("param", JSONObject.parse(EcmStandIn.param(batchId)));
        request.put("cutMsg", JSONArray.parse("[{\"CERT_NM\":\"a\",\"TP_ID\":\"T7\",\"CERT_SEQ\":\"1\",\"A4_FG\":\"1\","
                + "\"IDENT_FG\":\"1\",\"CAP_FG\":\"0\"}]"));
        return ReflectJava.main(new String[] {request.toJSONString()});
    }

    @Test
    public void cpUploadGivesEachFileItsVoucherType() throws Exception {
        // The reply has three pipe-separated parts: the code, the file list and the per-file
        // handles.
        String[] parts = cpUpload(EcmStandIn.folder(tmp.newFolder(), "a.jpg", "b.jpg"), "CP1").split("\\|");
        assertEquals("0", parts[0]);
        assertEquals(2, JSONArray.parseArray(parts[1]).size());
        JSONArray handles = JSONArray.parseArray(parts[2]);
        for (int i = 0; i < 2; i++) {
            JSONObject handle = handles.getJSONObject(i); // CpUploadFile leaves the folder's order as it is
            // Only the file named a, matching CERT_NM, gets TP_ID T7 and CERT_SEQ 1; the other
            // file gets TP_ID 0 and an empty CERT_SEQ.
            boolean matched = handle.getString("fileName").equals("a");
            assertEquals(matched ? "T7" : "0", handle.getString("TP_ID"));
            assertEquals(matched ? "1" : "", handle.getString("CERT_SEQ"));
        }
    }

    private static String cutRequest(String batchId, String areaCode) {
        // The cut-result request puts location and areaCode at the top level next to param, and
        // has no path.
        return "{\"className\":\"CutResultSelect\",\"method\":\"cutResultSelect\","
                + "\"param\":{\"batchId\":\"" + batchId + "\"},\"location\":\"1\",\"areaCode\":\"" + areaCode + "\"}";
    }

    private static String cutResultSelect(String batchId, String areaCode) {
        return ReflectJava.main(new String[] {cutRequest(batchId, areaCode)});
    }

    @Test
    public void cutResultSelectShowsEachFilesVoucherType() throws Exception {
        // The voucher types come from this cpUpload, so a.jpg must report vchType T7 and b.jpg
        // must report 0.
        cpUpload(EcmStandIn.folder(tmp.newFolder(), "a.jpg", "b.jpg"), "切片1");
        String reply = cutResultSelect("切片1", "98");
        JSONArray files = answer(reply, "0");
        assertEquals(2, files.size());
        for (int i = 0; i < 2; i++) {
            JSONObject file = files.getJSONObject(i);
            assertEquals(file.getString("fileName").equals("a.jpg") ? "T7" : "0", file.getString("vchType"));
        }
    }

    @Test
    public void downloadClientMainWritesTheBatchIntoTheFolder() throws Exception {
        call("UploadFile", "upload", EcmStandIn.folder(tmp.newFolder(), "a.jpg").getPath(), EcmStandIn.param("DC1"));
        File out = tmp.newFolder();
        // DownloadClient.main takes the folder first and the param second, and returns only the
        // result code.
        assertEquals("0", DownloadClient.main(new String[] {out.getPath(), EcmStandIn.param("DC1")}));
        assertArrayEquals(EcmStandIn.content("a.jpg"), Files.readAllBytes(new File(out, "a.jpg").toPath()));
    }

    @Test
    public void sampleUploadSendsItsFixedFolder() throws Exception {
        File dir = new File("/opt/apps/com.example.browser/Program/Temp/99710640000/IdentifyImg");
        File top = dir; // the outermost folder this test makes
        // Climbs to the outermost folder that does not exist yet, so the cleanup removes only the
        // folders this test creates.
        while (!top.getParentFile().exists()) {
            top = top.getParentFile();
        }
        boolean existed = dir.isDirectory();
        // Where the folder cannot be created, the test is skipped instead of failing.
        Assume.assumeTrue(existed || dir.mkdirs());
        try {
            EcmStandIn.folder(dir, "sample.jpg");
            // UploadFile.main with no arguments sends this fixed folder under a fixed batch id,
            // and the cut query then reads that batch back.
            UploadFile.main(new String[0]);
            String reply = cutResultSelect("202111081110111", "98");
            assertEquals("sample.jpg", answer(reply, "0").getJSONObject(0).getString("fileName"));
        } finally {
            new File(dir, "sample.jpg").delete();
            // Deletes upward from dir to top only when dir did not exist before, which leaves any
            // existing folders in place.
            for (File level = dir; !existed && !level.equals(top.getParentFile()); level = level.getParentFile()) {
                level.delete();
            }
        }
    }

    @Test
    public void unknownClassOrMethodAnswersEmpty() {
        // An unknown class or method answers an empty string instead of throwing.
        assertEquals("", ReflectJava.main(new String[] {"{\"className\":\"NoSuchBridge\",\"method\":\"upload\"}"}));
        assertEquals("", ReflectJava.main(new String[] {"{\"className\":\"ImgHandle\",\"method\":\"noSuchMethod\"}"}));
        // a class that isn't one of the bridge classes is not called
        assertEquals("", ReflectJava.main(new String[] {"{\"className\":\"java.lang.String\",\"method\":\"concat\"}"}));
    }

    @Test
    public void aLocationWithNoServerFails() throws Exception {
        // Area code 11 has no server entry, so the address lookup fails.
        String param = EcmStandIn.param("NS1").replace("\"areaCode\":\"98\"", "\"areaCode\":\"11\"");
        // The upload reports this failure as the literal "failed", while the cut query answers an
        // empty string.
        assertEquals("failed", call("UploadFile", "upload", EcmStandIn.folder(tmp.newFolder(), "a.jpg").getPath(), param));
        assertEquals("", new CutResultSelect().cutResultSelect(cutRequest("NS1", "11")));
    }

    @Test
    public void aMissingFolderFails() throws Exception {
        // The batch exists, so only the missing folder can cause the failures below.
        call("UploadFile", "upload", EcmStandIn.folder(tmp.newFolder(), "a.jpg").getPath(), EcmStandIn.param("MF1"));
        String missing = new File(tmp.getRoot(), "missing").getPath();
        assertEquals("failed", call("UploadFile", "upload", missing, EcmStandIn.param("MF1")));
        assertEquals("failed", call("UploadFile", "uploadAdd", missing, EcmStandIn.param("MF1")));
        // CpUploadFile answers an empty string for the missing folder, not "failed".
        assertEquals("", new CpUploadFile().upload("{\"path\":\"" + missing + "\",\"param\":" + EcmStandIn.param("MF1") + "}"));
        // the handler can't write the file, so no answer is stored and the plug-in throws
        assertEquals("failed", call("UploadFile", "downLoad", missing, EcmStandIn.param("MF1")));
    }

    @Test
    public void theServersRefusalsComeBackAsTheirResult() throws Exception {
        // 104 for a batch the server doesn't hold, and for a ZIP with no file beside index.json
        assertEquals("1", call("UploadFile", "downLoad", tmp.newFolder().getPath(), EcmStandIn.param("NONE")));
        // Both refusals come back as result 1, and the upload refusal still carries an empty list
        // after the pipe.
        assertEquals("1|[]", call("UploadFile", "upload", tmp.newFolder().getPath(), EcmStandIn.param("EMPTY")));
    }
}
