package online.norvador.app.plugins;

import android.media.AudioManager;

import tasks.ServiceTask;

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
        service.handler.post(new ServiceTask(service, focusChange, 1));
    }
}
