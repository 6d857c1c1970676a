package app.chat.base;

import android.view.View;
import android.widget.TextView;

import com.github.abdularis.buttonprogress.DownloadButtonProgress;

public final class DownloadButtonStateHelper {
    public static final void setState(DownloadButtonProgress button, TextView sizeText, int state) {
        DownloadButtonStateHelper.applyState(button, sizeText, state);
    }

    /**
     * Does nothing when the button is null, and also for any state other than 1 to 4. A null
     * sizeText is allowed.
     */
    private static final void applyState(DownloadButtonProgress button, TextView sizeText, int state) {
        if (button == null) {
            return;
        }
        switch (state) {
            case 1: {
                button.setVisibility(View.VISIBLE);
                if (sizeText != null) {
                    sizeText.setVisibility(View.GONE);
                }
                button.setDeterminate();
                return;
            }
            case 2: {
                // setFinish() runs before the button is hidden in state 2.
                button.setFinish();
                button.setVisibility(View.GONE);
                if (sizeText != null) {
                    sizeText.setVisibility(View.GONE);
                }
                return;
            }
            // States 3 and 4 produce the same appearance.
            case 3: 
            case 4: {
                button.setVisibility(View.VISIBLE);
                if (sizeText != null) {
                    sizeText.setVisibility(View.VISIBLE);
                }
                button.setIdle();
                return;
            }
        }
    }
}
