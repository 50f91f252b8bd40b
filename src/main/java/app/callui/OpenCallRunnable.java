/*
 * Runnable posted by KeyguardDismissListener that opens the main activity for an accepted call
 * through the listener's activity once a keyguard dismiss attempt has ended.
 */
package app.callui;

import online.norvador.app.plugins.AcceptedCallPresentation;

public final class OpenCallRunnable implements Runnable {
    public final int action;
    public final KeyguardDismissListener listener;
    public final AcceptedCallPresentation presentation;

    public OpenCallRunnable(KeyguardDismissListener keyguardDismissListener, AcceptedCallPresentation presentation, int action) {
        this.action = action;
        this.listener = keyguardDismissListener;
        this.presentation = presentation;
    }

    @Override
    public final void run() {
        // 0: dismiss error, 1: dismiss cancelled, other: dismiss succeeded
        switch (action) {
            case 0:
                listener.activity.openMainActivity(presentation);
                return;
            case 1:
                listener.activity.openMainActivity(presentation);
                return;
            default:
                listener.activity.openMainActivity(presentation);
                return;
        }
    }
}
