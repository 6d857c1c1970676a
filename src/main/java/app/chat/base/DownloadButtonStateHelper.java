package app.chat.base;

import android.widget.TextView;

import com.github.abdularis.buttonprogress.DownloadButtonProgress;

public final class DownloadButtonStateHelper {
    public static final void setState(DownloadButtonProgress button, TextView sizeText, int state) {
        DownloadButtonStateHelper.applyState(button, sizeText, state);
    }

    /**
     * Does nothing when the button is null, and also for any state other than 1 to 4. A null
     * sizeText is allowed. Visibility 0 is VISIBLE and 8 is GONE.
     */
    private static final void applyState(DownloadButtonProgress button, TextView sizeText, int state) {
        if (button == null) {
            return;
        }
        switch (state) {
            case 1: {
                button.setVisibility(0);
                if (sizeText != null) {
                    sizeText.setVisibility(8);
                }
                button.setDeterminate();
                return;
            }
            case 2: {
                // setFinish() runs before the button is hidden in state 2.
                button.setFinish();
                button.setVisibility(8);
                if (sizeText != null) {
                    sizeText.setVisibility(8);
                }
                return;
            }
            // States 3 and 4 produce the same appearance.
            case 3: 
            case 4: {
                button.setVisibility(0);
                if (sizeText != null) {
                    sizeText.setVisibility(0);
                }
                button.setIdle();
                return;
            }
        }
    }
}
