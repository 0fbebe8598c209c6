package almevia.psbc.teamsun.networkio.impl;

import static org.junit.Assert.assertEquals;

import com.psbc.teamsun.bean.UploadFileRequ;
import com.psbc.teamsun.bean.UploadFileResp;

import almevia.psbc.teamsun.networkio.EcmStandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.ClassRule;
import org.junit.Test;

public class UploadCientImplTest {

    @ClassRule
    public static EcmStandIn server = new EcmStandIn();

    @Test(timeout = 30000)
    public void uploadsAZipStreamReportingProgressUpToOne() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.json"));
            out.write(EcmStandIn.param("Z1").getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("big.jpg"));
            out.setLevel(0);
            for (int i = 0; i < 75; i++) { // about 3 MB, so the handler waits on its writes
                out.write(EcmStandIn.content("big" + i));
            }
        }
        float[] rates = new float[2]; // first and last rate reported; a plain store, as a browser's callback
        rates[0] = -1;
        UploadFileRequ requ = new UploadFileRequ();
        requ.setServerIP("127.0.0.1");
        requ.setPort(9527);
        requ.setZipName("Z1.zip");
        requ.setUploadFileInputStream(new ByteArrayInputStream(zip.toByteArray()));
        requ.setCallBakI((statu, rate) -> rates[rates[0] < 0 ? 0 : 1] = rate);

        UploadFileResp resp = new UploadCientImpl().uploadTheFileOfZIP(requ);
        assertEquals(0, resp.getResult());
        assertEquals("上传成功", resp.getDesc());
        assertEquals("Z1", resp.getMap().get("batchId"));
        assertEquals(0f, rates[0], 0f);
        assertEquals(1f, rates[1], 0f);
    }
}
