package online.norvador.app.testing;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.shadows.ShadowActivity;

/**
 * A BridgeActivity that registers only the plugins a test names, for tests that need no other
 * plugin than those. A test names them before building it: PluginHostActivity.plugins = List.of(XPlugin.class);
 */
public class PluginHostActivity extends BridgeActivity {
    public static List<Class<? extends Plugin>> plugins = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        for (Class<? extends Plugin> plugin : plugins) {
            registerPlugin(plugin);
        }
        super.onCreate(savedInstanceState);
    }

    /** Plays the system permission dialog: grants what the plugin asked for, once it has asked. */
    public void grantRequested() throws InterruptedException {
        for (int i = 0; i < 2000 && shadowOf(this).peekNextStartedActivityForResult() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(this).getLastRequestedPermission();
        assertNotNull("no permission request", request);
        shadowOf(getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        shadowOf(this).receiveResult(shadowOf(this).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", granted));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
