package presentation;

/**
 * How an incoming call is presented (mode 1 full-screen, 2 heads-up, 3 blocked by app
 * notifications, 4 blocked by the channel) and which settings would allow full-screen (1 none,
 * 2 full-screen access, 3 app notifications, 4 channel notifications).
 */
public final class PresentationDecision {
    public final int mode;
    public final int requiredSettings;

    public PresentationDecision(int mode, int requiredSettings) {
        this.mode = mode;
        this.requiredSettings = requiredSettings;
    }
}
