/*
 * Checks that text shared into the app through ShareTargetPlugin.receive is held until the page
 * takes it. A listener added after the share still gets exactly one shareReceived event, and
 * consume returns the share once. Shares that are not text/plain ACTION_SEND intents return false
 * from receive and leave the earlier held share in place. The page side uses PageCalls, which
 * waits for answers and fails on unsuccessful ones.
 */
package online.norvador.app.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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
public class ShareTargetPluginTest {

    @Before
    public void setUp() {
        PageBridge.installWebViewPackage();
        // The host reads this list when the activity is built.
        PluginHostActivity.plugins = List.of(ShareTargetPlugin.class);
    }

    /**
     * Every share carries the subject "Адрес"; the plugin joins subject and text with a newline,
     * giving "Адрес\nТверская 1".
     */
    private static Intent share(String type, String text) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text)
                .putExtra(Intent.EXTRA_SUBJECT, "Адрес");
    }

    @Test
    public void sharedTextReachesThePageOnceEvenBeforeItListens() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            // MainActivity hands the launch intent over right after the bridge starts, before the
            // page has added its listener.
            assertTrue(ShareTargetPlugin.receive(share("text/plain", "Тверская 1")));

            // listen returns the callback id; PageCalls.answers waits up to ten seconds for one
            // answer carrying it.
            String listener = page.listen("ShareTarget", "shareReceived");
            assertEquals(1, PageCalls.answers(listener, 1).size());
            JSONObject shared = PageCalls.data(page.call("ShareTarget", "consume", null)).getJSONObject("share");
            assertEquals("Адрес\nТверская 1", shared.getString("text"));
            // receivedAt is a positive timestamp set when the share is taken in.
            assertTrue(shared.getLong("receivedAt") > 0);
            // A second consume finds nothing, so each share is handed out once.
            assertTrue(PageCalls.data(page.call("ShareTarget", "consume", null)).isNull("share"));
        }
    }

    @Test
    public void aNonTextShareLeavesTheEarlierOnePending() throws Exception {
        try (ActivityController<PluginHostActivity> controller =
                     Robolectric.buildActivity(PluginHostActivity.class).setup()) {
            PageBridge page = new PageBridge(controller.get().getBridge());
            assertTrue(ShareTargetPlugin.receive(share("text/plain", "first")));
            // An image type is refused and does not replace the pending text share.
            assertFalse(ShareTargetPlugin.receive(share("image/png", "second")));
            // An intent that is not ACTION_SEND is refused the same way.
            assertFalse(ShareTargetPlugin.receive(new Intent(Intent.ACTION_VIEW)));
            JSONObject shared = PageCalls.data(page.call("ShareTarget", "consume", null)).getJSONObject("share");
            // The first share is the one still pending.
            assertEquals("Адрес\nfirst", shared.getString("text"));
        }
    }
}
