package online.norvador.app.plugins;

import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads a file the web layer names by URL into the app's files directory.
 */
@CapacitorPlugin(name = "FileDownload")
public class FileDownloadPlugin extends Plugin {
    private static final String TAG = "FileDownload";
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        Uri uri = url == null ? null : Uri.parse(url);
        if (uri == null || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            call.reject("url must be an http or https address");
            return;
        }
        // Network I/O must stay off the calling thread; the call is resolved from the executor.
        executor.execute(() -> performDownload(call, url, uri.getLastPathSegment()));
    }

    private void performDownload(PluginCall call, String url, String name) {
        // The file takes the last segment of the URL path as its name; a decoded segment may hold
        // "/" ("..%2Fx"), so only its last part names the file, inside the files directory.
        String fileName = name == null ? "" : new File(name).getName();
        File file = new File(getContext().getFilesDir(),
                fileName.isEmpty() || "..".equals(fileName) ? "download" : fileName);
        try {
            HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int responseCode = conn.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                call.reject("Download failed: HTTP " + responseCode);
                return;
            }
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            JSObject ret = new JSObject();
            ret.put("path", file.getAbsolutePath());
            ret.put("size", file.length());
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "Download failed", e);
            call.reject("Download failed: " + e.getMessage(), e);
        }
    }
}
