package online.norvador.app.start;

/**
 * The device's part in the start for the text-to-speech engine, the speech recognizer, audio devices and
 * the network: Robolectric's shadows are the
 * device here, and these lines drive them as a phone would.
 */
final class DeviceMedia {
    /** Sets the device up before the app starts. */
    void prepare() throws Exception {
    }

    /** Plays one script line; false when the line is not one of these. */
    boolean perform(String line) throws Exception {
        return false;
    }
}
