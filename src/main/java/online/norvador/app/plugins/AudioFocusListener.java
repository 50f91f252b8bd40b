package online.norvador.app.plugins;

import android.media.AudioManager;

/**
 * Forwards audio-focus changes to the ringing service's handler.
 */
public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    public final CallRingingService service;

    public AudioFocusListener(CallRingingService service) {
        this.service = service;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Posted to the service's handler, so focus changes are handled on that handler's thread
        // rather than the caller's.
        service.handler.post(() -> {
            // A gain lets the ringtone start again (startRingtone keeps its own guards); any loss
            // silences it until focus returns.
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                service.hasAudioFocus = true;
                service.startRingtone();
            } else if (focusChange < 0) {
                service.hasAudioFocus = false;
                service.stopSounds();
            }
        });
    }
}
