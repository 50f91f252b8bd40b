/*
 * Serves a fixed CSV body from a local HTTP server and checks that FileDownloadPlugin saves it
 * under the activity's files directory, answering with the path and size. A call with no url or a
 * non-HTTP url must fail. setUp starts a new server for each test and tearDown stops it.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadPluginTest {
    /**
     * The body is 15 bytes in UTF-8: "route,eta", a newline, "A,12" and a newline.
     */
    private static final byte[] BODY = "route,eta\nA,12\n".getBytes(StandardCharsets.UTF_8);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(FileDownloadPlugin.class);
        // Port 0 lets the system pick a free port on loopback, and the test reads the real port
        // back when it builds the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/report.csv", exchange -> {
            // The content length is sent before the body, so the client knows the size.
            exchange.sendResponseHeaders(200, BODY.length);
            exchange.getResponseBody().write(BODY);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Stops the server with no delay so the next test can start its own.
        server.stop(0);
    }

    @Test
    public void urlFromThePageIsSavedInTheFilesDirectory() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // The URL uses the port the server actually bound.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/report.csv";
            JSONObject saved = PageCalls.data(page.call("FileDownload", "download", new JSONObject().put("url", url)));
            // The file is expected under the last segment of the URL path, report.csv, in the
            // files directory.
            File file = new File(controller.get().getFilesDir(), "report.csv");
            assertEquals(file.getAbsolutePath(), saved.getString("path"));
            // The reported size must equal the 15 bytes served, and the bytes on disk must match
            // the body.
            assertEquals(BODY.length, saved.getLong("size"));
            assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        }
    }

    @Test
    public void missingOrNonHttpUrlIsRejected() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // A missing url fails, and so does an ftp url, even though it points at the same host.
            JSONObject missing = page.call("FileDownload", "download", new JSONObject());
            assertFalse(missing.toString(), missing.getBoolean("success"));
            JSONObject ftp = page.call("FileDownload", "download", new JSONObject().put("url", "ftp://127.0.0.1/report.csv"));
            assertFalse(ftp.toString(), ftp.getBoolean("success"));
        }
    }
}
