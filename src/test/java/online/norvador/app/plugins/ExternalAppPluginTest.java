/*
 * Checks ExternalAppPlugin's openTelegram. A bad start token must be refused before any activity
 * starts. A valid call must open an ACTION_VIEW intent on a tg resolve link built from the bot
 * name and the token.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.List;
import online.norvador.app.testing.PageBridge;
import online.norvador.app.testing.PluginHostActivity;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ExternalAppPluginTest {
    /**
     * A 43-character token made only of letters, digits, underscore and dash, which the plugin
     * accepts as is.
     */
    private static final String TOKEN = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJ0123_-Z";

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        PluginHostActivity.plugins = List.of(ExternalAppPlugin.class);
    }

    @Test
    public void validStartTokenOpensTheTelegramLinkAndABadOneIsRejected() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());

            // The same token with a trailing '!' fails, and no activity is started.
            JSONObject bad = page.call("ExternalApp", "openTelegram",
                    new JSONObject().put("telegramBot", "ExampleAssist_bot").put("startToken", TOKEN + "!"));
            assertFalse(bad.toString(), bad.getBoolean("success"));
            assertNull(shadowOf(controller.get()).getNextStartedActivity());

            // The bot name comes padded with spaces and in other letter cases, yet the link
            // carries it trimmed and as ExampleAssist_bot.
            JSONObject opened = page.call("ExternalApp", "openTelegram",
                    new JSONObject().put("telegramBot", " exampleassist_BOT ").put("startToken", TOKEN));
            assertTrue(opened.toString(), opened.getBoolean("success"));
            Intent intent = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("tg://resolve?domain=ExampleAssist_bot&start=" + TOKEN, intent.getDataString());
        }
    }
}
