/*
 * Checks that downloads land byte for byte in their target file. It also checks that progress
 * updates climb to the full length and set done only on the last one.
 */
package ink.itwo.net.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ink.itwo.net.NetManager;
import ink.itwo.net.Rx;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import okio.Buffer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void savesTheFileAndReportsProgress() throws Exception {
        // 300 KiB (307200 bytes) from a fixed seed, so every run sends the same data and it takes
        // several reads.
        byte[] content = new byte[300 * 1024];
        new Random(1).nextBytes(content);
        // One response for each of the three downloads below; MockWebServer hands them out in
        // order.
        for (int i = 0; i < 3; i++) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(content)));
        }
        NetManager.init(RuntimeEnvironment.getApplication(), server.url("/").toString(), false, null);

        // The plain directory does not exist yet, so the test expects the download to create it.
        File plain = new File(folder.getRoot(), "plain/app.bin");
        Rx.await(NetManager.down().down(server.url("/app.bin").toString(), plain.getPath())).assertValue(plain);
        assertArrayEquals(content, Files.readAllBytes(plain.toPath()));

        List<long[]> updates = new ArrayList<>();
        File saved = new File(folder.getRoot(), "new/dir/app.bin");
        // A relative URL, resolved against the base URL given to init.
        Rx.await(DownloadManager.Builder.newBuilder()
                .setDownLoadUrl("app.bin")
                .setSavePath(saved.getPath())
                .setDownloadProgressListener((bytesRead, contentLength, done) ->
                        updates.add(new long[]{bytesRead, contentLength, done ? 1 : 0}))
                .execute()).assertComplete();
        assertArrayEquals(content, Files.readAllBytes(saved.toPath()));
        // Starts at 1 so each update is compared with the one before it: totals never fall, and
        // only the last update has done set.
        for (int i = 1; i < updates.size(); i++) {
            assertTrue(updates.get(i)[0] >= updates.get(i - 1)[0]);
            assertEquals(i == updates.size() - 1 ? 1 : 0, updates.get(i)[2]);
        }
        // The last update carries all 307200 bytes, the same content length, and done.
        assertArrayEquals(new long[]{content.length, content.length, 1}, updates.get(updates.size() - 1));

        // A later download without a listener reports to no earlier one.
        int reported = updates.size();
        Rx.await(NetManager.down().down(server.url("/app.bin").toString(), plain.getPath())).assertValue(plain);
        assertEquals(reported, updates.size());
    }
}
