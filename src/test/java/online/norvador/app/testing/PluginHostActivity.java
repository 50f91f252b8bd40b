package online.norvador.app.testing;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import java.util.ArrayList;
import java.util.List;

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
}
