/*
 * Uploads files through NetManager and UpLoadManager to a MockWebServer and checks what arrived.
 * It checks both the parsed multipart parts and, through one shared listener, each file's progress
 * calls. Files are written as repeating a..z text, so their expected content can be rebuilt from
 * the size alone.
 */
package ink.itwo.net.file;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;

import ink.itwo.net.NetManager;
import ink.itwo.net.Rx;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * Group 1 is the part's name and group 2 its filename. Group 2 is absent for plain fields,
     * which then read as null.
     */
    private static final Pattern DISPOSITION = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

    @Rule
    public final MockWebServer server = new MockWebServer();

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** Each file's calls, by index: {bytesWritten, contentLength, done} */
    private final Map<Integer, List<long[]>> progress = new TreeMap<>();

    /**
     * Progress may arrive on an OkHttp thread, so the map is changed under its lock. The TreeMap
     * keeps the indexes in ascending order.
     */
    private final UploadProgressListener listener = (filePath, index, bytesWritten, contentLength, done) -> {
        synchronized (progress) {
            progress.computeIfAbsent(index, i -> new ArrayList<>()).add(new long[]{bytesWritten, contentLength, done ? 1 : 0});
        }
    };

    /** The manager keeps the base URL of its first use, so each test names its server in full. */
    @Before
    public void setUp() {
        NetManager.init(RuntimeEnvironment.getApplication(), server.url("/").toString(), false, null);
        // Each test makes exactly one request, so one empty JSON reply is enough.
        server.enqueue(new MockResponse().setBody("{}"));
    }

    /**
     * Repeats the alphabet; for example, text(3) is abc, and text(28) is a to z followed by ab.
     */
    private static String text(int size) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < size; i++) {
            text.append((char) ('a' + i % 26));
        }
        return text.toString();
    }

    private String file(String name, int size) throws Exception {
        File file = folder.newFile(name);
        // ISO-8859-1 writes one byte per char, so the file's length equals size.
        Files.write(file.toPath(), text(size).getBytes(ISO_8859_1));
        return file.getPath();
    }

    /** The parts of the recorded multipart body, each as "name filename content". */
    private List<String> parts() throws Exception {
        // takeRequest returns the next request the server recorded, waiting for it if needed.
        RecordedRequest request = server.takeRequest();
        // Drops everything up to and including boundary=, leaving only the boundary token.
        String boundary = request.getHeader("Content-Type").replaceFirst(".*boundary=", "");
        String body = request.getBody().readString(ISO_8859_1);
        List<String> parts = new ArrayList<>();
        // Splitting on the delimiter also yields the empty piece before the first part and the
        // closing "--\r\n" piece. Neither has both a header end and a name, so both are skipped.
        for (String part : body.split("--" + boundary)) {
            int end = part.indexOf("\r\n\r\n");
            Matcher disposition = DISPOSITION.matcher(part);
            if (end > 0 && disposition.find()) {
                // The content starts after the blank line and stops two chars early, cutting off
                // the \r\n that comes before the next delimiter.
                parts.add(disposition.group(1) + " " + disposition.group(2) + " " + part.substring(end + 4, part.length() - 2));
            }
        }
        return parts;
    }

    /** Each file's size, by index, once its calls are checked to end with done and the whole file. */
    private List<Long> finishedSizes() {
        List<Long> sizes = new ArrayList<>();
        for (List<long[]> calls : progress.values()) {
            // Only the last call may have done set, and that call must report the whole file.
            long[] last = calls.get(calls.size() - 1);
            for (long[] call : calls) {
                assertEquals(call == last ? 1 : 0, call[2]);
            }
            assertEquals(last[1], last[0]);
            sizes.add(last[0]);
        }
        return sizes;
    }

    @Test
    public void uploadsPathsUnderOneName() throws Exception {
        // No name is given, and both parts are expected under the name file.
        Rx.await(NetManager.up().up(server.url("/files").toString(), null, Arrays.asList(file("one.txt", 3), file("two.txt", 5)))).assertComplete();
        assertEquals(Arrays.asList("file one.txt abc", "file two.txt abcde"), parts());
    }

    @Test
    public void uploadsOneFileWithProgress() throws Exception {
        // 20000 bytes need at least three 8 KiB steps, so several progress calls are checked.
        Rx.await(NetManager.up().up(server.url("/avatar").toString(), "avatar", file("me.txt", 20000), listener)).assertComplete();
        assertEquals(Collections.singletonList("avatar me.txt " + text(20000)), parts());
        assertEquals(Collections.singletonList(20000L), finishedSizes());
    }

    @Test
    public void builderSendsFieldsAndFilesWithProgressForEach() throws Exception {
        Rx.await(UpLoadManager.Builder.newBuilder()
                .url(server.url("/album").toString())
                .params("title", "trip")
                .fileParams("photos", file("p1.txt", 10000), file("p2.txt", 3))
                .fileParams("cover", file("c.txt", 4))
                .listener(listener)
                .execute()).assertComplete();
        // Compared as sets, since the order of the parts is not checked.
        assertEquals(new HashSet<>(Arrays.asList("title null trip", "photos p1.txt " + text(10000), "photos p2.txt abc",
                "cover c.txt abcd")), new HashSet<>(parts()));
        // One index per file, 0 to 2, across both field names.
        assertEquals(Arrays.asList(0, 1, 2), new ArrayList<>(progress.keySet()));
        assertEquals(new HashSet<>(Arrays.asList(10000L, 3L, 4L)), new HashSet<>(finishedSizes()));
    }
}
