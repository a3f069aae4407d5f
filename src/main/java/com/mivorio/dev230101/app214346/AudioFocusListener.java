package com.mivorio.dev230101.app214346;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks the AudioManager for the audio focus on behalf of an AudioService, and pauses that service
 * when the focus is lost. Each request answers whether the AudioManager granted it.
 */
class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusListener(AudioService service) {
        this.service = service;
        this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * API 26 and up. A delayed grant answers false; the focus then arrives through
     * onAudioFocusChange.
     */
    boolean requestFocus(AudioFocusRequest request) {
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Before API 26: asks for the given kind of focus (an AudioManager.AUDIOFOCUS_GAIN* value) on
     * the service's stream.
     */
    boolean requestFocus(int focusGain) {
        return audioManager.requestAudioFocus(this, service.getStreamType(), focusGain)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * API 26 and up; the request must be the one that requestFocus used.
     */
    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * A gain (also a delayed one) marks the service Focused. Any loss, even a short one or one
     * that would allow ducking, marks it NoFocus and pauses it; the focus is not given back, so
     * the next play asks for it again.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            service.focusState = FocusState.Focused;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            service.focusState = FocusState.NoFocus;
            service.pause(false);
        }
    }
}
