package online.norvador.app.testing;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.Plugin;
import java.util.ArrayList;
import java.util.List;

/**
 * A BridgeActivity used while MainActivity is still in the pom's exclusion list. A test names
 * the plugins it needs before building it: PluginHostActivity.plugins = List.of(XPlugin.class);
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
