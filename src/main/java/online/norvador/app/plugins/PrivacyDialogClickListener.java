/*
 * Dialog button listener whose kind picks the action. Kinds 0 and 1 store accepted or declined
 * through saveBackgroundDecision with the Context payload, which also answers the queued
 * callbacks. Any other kind dismisses the dialog and cancels the JsPromptResult payload.
 */
package online.norvador.app.plugins;

import android.content.Context;
import android.content.DialogInterface;
import android.webkit.JsPromptResult;

public final class PrivacyDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;
    public PrivacyDialogClickListener(int kind, Object payload) { this.kind = kind; this.payload = payload; }
    @Override public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0: BackgroundLocationConsent.saveBackgroundDecision((Context) payload, true); break;
            case 1: BackgroundLocationConsent.saveBackgroundDecision((Context) payload, false); break;
            default: dialog.dismiss(); ((JsPromptResult) payload).cancel(); break;
        }
    }
}
