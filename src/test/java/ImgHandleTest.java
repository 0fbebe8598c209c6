/*
 * Each test sends a JSON request that names ImgHandle, a method and string parameters to
 * ReflectJava.main, then checks both the text that comes back and the files left on disk. Files go
 * into a per-test JUnit temporary folder. The logging check instead reads webLog.log from the
 * working directory.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ImgHandle's calls, through ReflectJava as the browser makes them.
 */
public class ImgHandleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Puts className and method first, then reads keysAndValues as key, value, key, value; an odd
     * count throws ArrayIndexOutOfBoundsException at i + 1.
     */
    private static String call(String method, String... keysAndValues) {
        JSONObject request = new JSONObject();
        request.put("className", "ImgHandle");
        request.put("method", method);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return ReflectJava.main(new String[] {request.toJSONString()});
    }

    /**
     * Writes the file's own name as its contents, so every file is small and no two differ only by
     * name.
     */
    private File file(File dir, String name) throws Exception {
        File file = new File(dir, name);
        Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void imageGoesToBase64AndBack() throws Exception {
        byte[] image = new byte[3000]; // long enough for the MIME coder's line breaks
        for (int i = 0; i < image.length; i++) {
            // The cast wraps i * 7 into a byte, so the 3000 bytes cycle through many values and
            // the round trip checks more than zeros.
            image[i] = (byte) (i * 7);
        }
        File in = tmp.newFile("in.jpg");
        Files.write(in.toPath(), image);
        // imgLoad returns bare base64; the data URL prefix below is added by the test before the
        // text goes back to imgDown.
        String base64 = call("imgLoad", "filepath", in.getPath());

        File out = new File(tmp.getRoot(), "out.jpg");
        assertEquals("img down success!", call("imgDown", "filepath", out.getPath(), "imgSrc", "data:image/jpeg;base64," + base64));
        // The decoded file must match byte for byte, so any line breaks in the encoded text were
        // dropped on the way back.
        assertArrayEquals(image, Files.readAllBytes(out.toPath()));
        assertEquals("img delete success!", call("imgDelete", "filepath", out.getPath()));
        assertFalse(out.exists());
        // Called directly with the request JSON as its one argument; a file that no longer exists
        // loads as an empty string.
        assertEquals("", new ImgHandle().imgLoad("{\"filepath\":\"" + out.getPath() + "\"}"));
    }

    @Test
    public void deletesKeepWhatTheyAreToldToKeep() throws Exception {
        File dir = tmp.newFolder();
        file(dir, "keep.jpg");
        file(dir, "drop.jpg");
        // Names to keep are separated by '|'; other.jpg has no file, and listing it is not an
        // error.
        assertEquals("success", call("deleteAllImg", "dir", dir.getPath(), "unDeleteNames", "keep.jpg|other.jpg"));
        assertEquals(Arrays.asList("keep.jpg"), Arrays.asList(dir.list()));

        assertEquals("success", call("deleteDirectory", "dir", dir.getPath()));
        assertFalse(dir.exists());
        // Once the folder is gone, both calls answer the same text instead of success.
        assertEquals("dir is not exist!", call("deleteAllImg", "dir", dir.getPath()));
        assertEquals("dir is not exist!", call("deleteDirectory", "dir", dir.getPath()));
    }

    @Test
    public void namesExistenceAndLog() throws Exception {
        File dir = tmp.newFolder();
        File a = file(dir, "a.jpg");
        file(dir, "b.jpg");
        // The names come back joined by '|', and they are compared as sets because the listing
        // order is not fixed.
        assertEquals(new HashSet<>(Arrays.asList("a.jpg", "b.jpg")),
                new HashSet<>(Arrays.asList(call("getFileName", "filepath", dir.getPath()).split("\\|"))));
        assertEquals("", call("getFileName", "filepath", new File(dir, "none").getPath()));
        // The path carries an "@1" suffix, and the answer is the text "true" or "false".
        assertEquals("true", call("fileIsExists", "fileName", a.getPath() + "@1"));
        assertEquals("false", call("fileIsExists", "fileName", a.getPath() + "x@1"));

        // nanoTime makes the line unique, so the check cannot pass on an older entry already in
        // the log.
        String line = "browser says " + System.nanoTime();
        assertEquals("true", call("logDebug", "log", line));
        assertTrue(new String(Files.readAllBytes(new File("webLog.log").toPath()), StandardCharsets.UTF_8).contains(line));
    }
}
