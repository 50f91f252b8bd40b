package online.norvador.app.plugins;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.provider.FirebaseInitProvider;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushProbeTest {
    @Test
    public void probe() throws Exception {
        final List<String> uris = Collections.synchronizedList(new ArrayList<>());
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) { uris.add(uri.toString()); System.out.println("PROBE net " + uri); return Collections.singletonList(Proxy.NO_PROXY); }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}
        });
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "online.norvador.app.firebaseinitprovider");
        System.out.println("PROBE apps " + FirebaseApp.getApps(RuntimeEnvironment.getApplication()));
        FirebaseMessaging m = FirebaseMessaging.getInstance();
        m.setAutoInitEnabled(true);
        Thread.sleep(2000);
        try { Task<Void> t = m.deleteToken(); Tasks.await(t, 5, TimeUnit.SECONDS); System.out.println("PROBE delete ok"); } catch (Exception e) { System.out.println("PROBE delete " + e); }
        try { System.out.println("PROBE token " + Tasks.await(m.getToken(), 5, TimeUnit.SECONDS)); } catch (Exception e) { System.out.println("PROBE token " + e); }
        Thread.sleep(2000);
        System.out.println("PROBE uris " + uris);
    }
}
