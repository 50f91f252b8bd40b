package online.norvador.app.plugins;

/**
 * The audio state captured before call mode is activated, restored when it is deactivated. A
 * communicationDeviceId of -1 means no communication device was set.
 */
public final class AudioBaseline {
    public final int mode;
    public final int communicationDeviceId;
    public final boolean speakerphoneOn;
    public final boolean bluetoothScoOn;

    public AudioBaseline(int mode, int communicationDeviceId, boolean speakerphoneOn, boolean bluetoothScoOn) {
        this.mode = mode;
        this.communicationDeviceId = communicationDeviceId;
        this.speakerphoneOn = speakerphoneOn;
        this.bluetoothScoOn = bluetoothScoOn;
    }
}
