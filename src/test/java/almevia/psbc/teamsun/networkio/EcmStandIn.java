package almevia.psbc.teamsun.networkio;

import com.almevia.plugin.tygm.entity.FileList;
import com.almevia.plugin.tygm.impl.UploadCientImpl;

import almevia.psbc.teamsun.networkio.socket.client.coder.TransCoderFactory;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.rules.ExternalResource;

/**
 * Test helper: starts the stand-in ECM server (stubs/EcmServer, default package, so reached by
 * reflection) on 9527 around a test class, and makes requests, batches and other servers for the tests.
 */
public class EcmStandIn extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        Class.forName("EcmServer").getMethod("start", int.class).invoke(null, 9527);
    }

    @Override
    protected void after() {
        try {
            // after() can't throw checked exceptions, so a reflection failure is rethrown
            // unchecked.
            Class.forName("EcmServer").getMethod("stop").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the request of UploadFile.main with its own batchId, for location 1 / areaCode 98 */
    public static String param(String batchId) {
        // Only batchId varies; the sysHead values are fixed.
        return "{\"sysHead\":{\"opeSys\":\"99710640000\",\"opeType\":\"T01101\",\"opeUser\":\"20111111710\","
                + "\"opeOrg\":\"1100101\",\"opeTime\":\"20120114081322\"},\"busi\":{\"batchId\":\"" + batchId
                + "\"},\"location\":\"1\",\"areaCode\":\"98\"}";
    }

    /** 40000 bytes a file (more than one 30720-byte chunk), different for each name */
    public static byte[] content(String name) {
        byte[] bytes = new byte[40000];
        // Seeded by the name's hash, so the same name always gives the same bytes, both at upload
        // and when a test checks what came back.
        new Random(name.hashCode()).nextBytes(bytes);
        return bytes;
    }

    public static File folder(File dir, String... names) throws IOException {
        for (String name : names) {
            // An existing file of that name is overwritten.
            Files.write(new File(dir, name).toPath(), content(name));
        }
        return dir;
    }

    /** a server of the project's frames on a free port of 127.0.0.1, answered by the test's handler */
    public static NioSocketAcceptor acceptor(IoHandler handler) throws IOException {
        NioSocketAcceptor acceptor = new NioSocketAcceptor();
        // With this codec, the handler receives decoded TransPojo frames, not raw bytes.
        acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new TransCoderFactory()));
        acceptor.setHandler(handler);
        // Port 0 takes a free port; tests read it back with getLocalAddress().getPort().
        acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
        return acceptor;
    }

    /** uploads the named files as a batch through the plug-in layer */
    public static List<FileList> upload(String batchId, File dir, String... names) throws Exception {
        List<String> paths = new ArrayList<String>();
        for (String name : names) {
            paths.add(new File(folder(dir, name), name).getPath());
        }
        // Progress is ignored; the list holds the server's answer for each file, in the order of
        // names.
        return new UploadCientImpl().uploadFile(param(batchId), paths, (statu, rate) -> { }).getOpeResp();
    }
}
