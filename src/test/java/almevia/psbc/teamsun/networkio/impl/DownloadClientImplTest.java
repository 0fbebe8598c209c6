/*
 * Tests DownloadClientImpl.downloadFile in its two pickUpType modes against the class-wide server
 * on 9527. With "0" each file's bytes come back in the response, and with "1" the batch is written
 * into downLoadPath. Each batch is uploaded first, and every file holds the 40000 seeded bytes
 * EcmStandIn.content makes from its name.
 */
package almevia.psbc.teamsun.networkio.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.psbc.teamsun.bean.PickUpFileRequ;
import com.psbc.teamsun.bean.PickUpFileResp;

import almevia.psbc.teamsun.networkio.EcmStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DownloadClientImplTest {

    @ClassRule
    public static EcmStandIn server = new EcmStandIn();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static PickUpFileRequ request(String pickUpType, String pickUpJson) {
        PickUpFileRequ requ = new PickUpFileRequ();
        requ.setServerIP("127.0.0.1");
        requ.setPort(9527);
        requ.setPickUpType(pickUpType);
        requ.setPickUpJson(pickUpJson);
        return requ;
    }

    @Test
    public void viewReturnsEachFilesBytes() throws Exception {
        EcmStandIn.upload("V1", tmp.newFolder(), "a.jpg", "b.jpg");
        PickUpFileResp resp = new DownloadClientImpl().downloadFile(
                request("0", "{\"sysHead\":{\"opeType\":\"T03101\"},\"busi\":{\"batchId\":\"V1\"}}"));
        assertEquals(0, resp.getResult());
        assertEquals(2, resp.getFileList().size());
        // Files come back in upload order, a then b.
        assertArrayEquals(EcmStandIn.content("a.jpg"), resp.getFileList().get(0).getFileByte());
        assertArrayEquals(EcmStandIn.content("b.jpg"), resp.getFileList().get(1).getFileByte());
    }

    @Test
    public void downloadWritesTheBatchToDisk() throws Exception {
        EcmStandIn.upload("D1", tmp.newFolder(), "a.jpg", "b.jpg");
        File out = tmp.newFolder();
        // Mode 1 takes the full param JSON with sysHead, location and areaCode, where mode 0 above
        // needed only opeType and batchId.
        PickUpFileRequ requ = request("1", EcmStandIn.param("D1"));
        requ.setDownLoadPath(out.getPath());
        PickUpFileResp resp = new DownloadClientImpl().downloadFile(requ);
        assertEquals(0, resp.getResult());
        assertEquals(2, resp.getFileList().size()); // one entry a file
        // Each file is written under its own name inside downLoadPath.
        assertArrayEquals(EcmStandIn.content("b.jpg"), Files.readAllBytes(new File(out, "b.jpg").toPath()));
    }
}
