package online.norvador.app.testing;

import android.os.Bundle;
import com.getcapacitor.BridgeActivity;
import online.norvador.app.plugins.NativeLogPlugin;

/** Hosts the plugins that compile while MainActivity is still in the pom's exclusion list. */
public class PluginHostActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(NativeLogPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
