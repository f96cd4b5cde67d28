package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestHttpTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;
    /**
     * Rows are downloader id, task id, bytes so far and total; the dl argument is dropped.
     */
    private final List<long[]> progress = new CopyOnWriteArrayList<>();
    /**
     * Entries are downloader id, task id, error code and error text; the data bytes are dropped.
     */
    private final BlockingQueue<Object[]> finish = new LinkedBlockingQueue<>();
    /**
     * These overrides compile only because the test shares the package of the package-private
     * callbacks.
     */
    private final Cocos2dxDownloader downloader = new Cocos2dxDownloader(7) {
        @Override
        void nativeOnProgress(int id, int taskId, long dl, long dlnow, long dltotal) {
            progress.add(new long[] {id, taskId, dlnow, dltotal});
        }

        @Override
        void nativeOnFinish(int id, int taskId, int errCode, String errStr, byte[] data) {
            finish.add(new Object[] {id, taskId, errCode, errStr});
        }
    };

    @Before
    public void startServer() throws Exception {
        File site = folder.newFolder("site");
        // Port 0 lets the system choose a free port, which is read back into base.
        server = GameServer.start(0, site);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String name, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), "site/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    private Object[] download(String name, File destination) throws Exception {
        assertTrue(ManifestHttp.start(downloader, 3, base + name, destination.getPath()));
        Object[] result = finish.poll(30, TimeUnit.SECONDS);
        assertEquals(7, result[0]);
        assertEquals(3, result[1]);
        return result;
    }

    @Test
    public void refusesBadAddressesAndDestinations() {
        String out = new File(folder.getRoot(), "out").getPath();
        // A space in the host, a non-HTTP scheme and an empty destination must each make start
        // return false.
        assertFalse(ManifestHttp.start(downloader, 1, "http://bad host/a.png", out));
        assertFalse(ManifestHttp.start(downloader, 1, "ftp://127.0.0.1/a.png", out));
        assertFalse(ManifestHttp.start(downloader, 1, base + "a.png", ""));
    }

    @Test
    public void downloadsAFileWholeWithProgress() throws Exception {
        // 300 KiB of a repeating 0 to 255 pattern, so a lost, doubled or misplaced chunk fails the
        // byte comparison.
        byte[] data = new byte[300 * 1024];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        serve("a.png", data);
        File destination = new File(folder.getRoot(), "out/a.png");
        Object[] result = download("a.png", destination);
        assertEquals(0, result[2]);
        assertTrue(Arrays.equals(data, Files.readAllBytes(destination.toPath())));
        // Only the last progress row is checked: both received and total must equal 307200 bytes.
        long[] last = progress.get(progress.size() - 1);
        assertEquals(data.length, last[2]);
        assertEquals(data.length, last[3]);
    }

    @Test
    public void savesTheManifestWithItsRemoteAddresses() throws Exception {
        serve("remote/project.manifest",
                "{\"version\":\"1.0.2\",\"assets\":{}}".getBytes("UTF-8"));
        File destination = new File(folder.getRoot(), "out/project.manifest");
        assertEquals(0, download("remote/project.manifest", destination)[2]);
        JSONObject saved = new JSONObject(new String(Files.readAllBytes(destination.toPath()), "UTF-8"));
        assertEquals("1.0.2", saved.getString("version"));
        assertEquals(0, saved.getJSONObject("assets").length());
        // packageUrl is the folder the manifest came from, trailing slash included;
        // remoteManifestUrl is its own address and remoteVersionUrl is written empty.
        assertEquals(base + "remote/", saved.getString("packageUrl"));
        assertEquals(base + "remote/project.manifest", saved.getString("remoteManifestUrl"));
        assertEquals("", saved.getString("remoteVersionUrl"));
    }

    private void assertFailsLeavingNoFile(String name, String reason) throws Exception {
        File destination = new File(folder.getRoot(), "out/" + name);
        Object[] result = download(name, destination);
        assertEquals(-1, result[2]);
        assertTrue(((String) result[3]).contains(reason));
        assertFalse(destination.exists());
        // The temporary copy is the destination path plus .http.tmp, and a failure must remove it
        // too.
        assertFalse(new File(destination.getPath() + ".http.tmp").exists());
    }

    @Test
    public void failsOnAnInvalidManifestOrAMissingFileAndLeavesNoFile() throws Exception {
        // This manifest has a version but no assets, which the test expects to be refused as
        // invalid.
        serve("project.manifest", "{\"version\":\"1.0.2\"}".getBytes("UTF-8"));
        assertFailsLeavingNoFile("project.manifest", "Invalid manifest");
        assertFailsLeavingNoFile("b.png", "HTTP 404");
    }
}
