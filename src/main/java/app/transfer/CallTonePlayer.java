package app.transfer;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

/**
 * Plays the tones of a call: the ringtone of an incoming call and the ringback tone that the
 * caller hears while the other side rings.
 */
public class CallTonePlayer {

    public interface Listener {
        /** The ringback tone stopped (it could not play). */
        void onRingbackStop();
    }

    private final Context context;
    private final Listener listener;
    private Ringtone ringtone;
    private ToneGenerator ringback;

    public CallTonePlayer(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void playRingtone() {
        if (ringtone == null) {
            ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        }
        // The device may have no default ringtone, so this can be null. A tone already playing is
        // not restarted.
        if (ringtone != null && !ringtone.isPlaying()) ringtone.play();
    }

    public void stopRingtone() {
        if (ringtone != null) ringtone.stop();
    }

    public void playRingbackTone() {
        // Only one ringback plays at a time. A second call while one plays does nothing.
        if (ringback != null) return;
        try {
            // The voice-call stream makes the tone follow call volume, here at half the maximum.
            ringback = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME / 2);
            ringback.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        } catch (RuntimeException e) {
            ringback = null;
            listener.onRingbackStop();
        }
    }

    public void stopRingbackTone() {
        if (ringback == null) return;
        ringback.stopTone();
        // Release frees the native tone generator. Clearing the field lets playRingbackTone start
        // anew.
        ringback.release();
        ringback = null;
    }
}
