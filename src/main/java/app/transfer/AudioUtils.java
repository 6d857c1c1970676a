package app.transfer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.media.AudioManager;

/**
 * What the device's audio is doing.
 */
public class AudioUtils {

    /** Music plays, or the device is in a call. */
    public static boolean isAudioInUse(AudioManager audioManager) {
        // With no manager, audio counts as not in use.
        if (audioManager == null) return false;
        int mode = audioManager.getMode();
        // MODE_IN_COMMUNICATION covers VoIP calls, which MODE_IN_CALL alone does not.
        return audioManager.isMusicActive() || mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    /** A Bluetooth headset is connected. */
    public static boolean isBluetoothConnected(AudioManager audioManager) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        try {
            // Reading the headset state can need a Bluetooth permission. Without it, the
            // SecurityException reads as not connected.
            return audioManager != null && adapter != null && adapter.isEnabled()
                    && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED;
        } catch (SecurityException e) {
            return false;
        }
    }

    /** Wired headphones or a headset are plugged in. */
    public static boolean isHeadsetConnected(AudioManager audioManager) {
        return audioManager != null && audioManager.isWiredHeadsetOn();
    }
}
