// Stands in for abdularis' AndroidButtonProgress DownloadButtonProgress (JitPack only): a button
// with the states idle (shows the idle icon), determinate (shows the progress) and finish.
package com.github.abdularis.buttonprogress;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class DownloadButtonProgress extends AppCompatImageView {
    public static final int STATE_IDLE = 1;
    public static final int STATE_INDETERMINATE = 2;
    public static final int STATE_DETERMINATE = 3;
    public static final int STATE_FINISHED = 4;

    private int currState = STATE_IDLE;
    private int currentProgress;
    private Drawable idleIcon;

    public DownloadButtonProgress(Context context) {
        super(context);
    }

    public DownloadButtonProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCurrState() {
        return currState;
    }

    public int getCurrentProgress() {
        return currentProgress;
    }

    public void setIdleIcon(Drawable icon) {
        idleIcon = icon;
        if (currState == STATE_IDLE) setImageDrawable(icon);
    }

    public void setIdle() {
        currState = STATE_IDLE;
        setImageDrawable(idleIcon);
    }

    public void setDeterminate() {
        currState = STATE_DETERMINATE;
        // No progress ring is drawn here; the library draws the determinate progress as an arc.
        setImageDrawable(null);
    }

    public void setFinish() {
        currState = STATE_FINISHED;
        // The finished state shows nothing here; the library shows its finish icon.
        setImageDrawable(null);
    }

    /**
     * Taken only in the determinate state.
     */
    public void setProgress(int progress) {
        if (currState != STATE_DETERMINATE) return;
        currentProgress = progress;
        invalidate();
    }
}
