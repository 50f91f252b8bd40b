package app.callui;

import online.norvador.app.plugins.AcceptedCallPresentation;

public final class OpenCallRunnable implements Runnable {
    public final int action;
    public final KeyguardDismissListener listener;
    public final AcceptedCallPresentation pluginCall;

    public OpenCallRunnable(KeyguardDismissListener keyguardDismissListener, AcceptedCallPresentation call, int i) {
        this.action = i;
        this.listener = keyguardDismissListener;
        this.pluginCall = call;
    }

    @Override
    public final void run() {
        int i = this.action;
        AcceptedCallPresentation answerResult = this.pluginCall;
        KeyguardDismissListener keyguardDismissListener = this.listener;
        // 0: dismiss error, 1: dismiss cancelled, other: dismiss succeeded
        switch (i) {
            case 0:
                keyguardDismissListener.activity.openMainActivity(answerResult);
                return;
            case 1:
                keyguardDismissListener.activity.openMainActivity(answerResult);
                return;
            default:
                keyguardDismissListener.activity.openMainActivity(answerResult);
                return;
        }
    }
}
