package app.transfer;

import android.content.Context;
import android.os.Vibrator;

/**
 * Vibrates for calls: a repeating ring pattern for an incoming call, a short buzz when placing one.
 */
public class VibrationHelper {
    /**
     * Wait 0 ms, vibrate 1000 ms, pause 1000 ms. Repeat index 1 loops from the buzz.
     */
    private static final long[] RING_PATTERN = {0, 1000, 1000};
    private static final long[] CALL_PATTERN = {0, 100};

    private final Vibrator vibrator;

    public VibrationHelper(Context context) {
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /** Repeats until stopVibration. */
    public void startRingVibration() {
        if (vibrator != null) vibrator.vibrate(RING_PATTERN, 1);
    }

    public void startCallVibration() {
        // Repeat index -1 plays the pattern once: a single 100 ms buzz.
        if (vibrator != null) vibrator.vibrate(CALL_PATTERN, -1);
    }

    public void stopVibration() {
        if (vibrator != null) vibrator.cancel();
    }
}
