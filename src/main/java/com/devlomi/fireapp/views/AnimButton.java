package com.devlomi.fireapp.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.devlomi.record_view.OnRecordClickListener;
import com.devlomi.record_view.RecordView;
import com.two3four.R;

/**
 * The reply box's round button: a microphone (state 1) or a send arrow (state 2), with its word,
 * switching with a short pop. While it listens for recording, a press-and-hold is handed to its
 * RecordView (press, slide, release); otherwise a tap goes to the OnRecordClickListener.
 */
public class AnimButton extends LabelledImageButton {
    /**
     * goToState takes these values; any value other than STATE_SEND shows the microphone.
     */
    public static final int STATE_RECORD = 1;
    public static final int STATE_SEND = 2;

    /**
     * This starts as STATE_RECORD to match the microphone icon set in the constructor.
     */
    private int state = STATE_RECORD;
    private boolean listenForRecord = true;
    private RecordView recordView;
    private OnRecordClickListener onRecordClickListener;

    public AnimButton(Context context) {
        this(context, null);
    }

    public AnimButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.mic_icon);
        setContentDescription(context.getString(R.string.record));
        setClickable(true);
        // Taps reach this listener only when touches fall through to super.onTouchEvent.
        setOnClickListener(v -> {
            if (onRecordClickListener != null) onRecordClickListener.onClick(v);
        });
    }

    /**
     * Shows the microphone (1) or the send arrow (2); nothing happens when the button is already
     * in that state.
     */
    public void goToState(int state) {
        // The early return keeps a repeated call from replaying the pop.
        if (this.state == state) return;
        this.state = state;
        setImageResource(state == STATE_SEND ? R.drawable.ic_send : R.drawable.mic_icon);
        setContentDescription(getContext().getString(state == STATE_SEND ? R.string.send : R.string.record));
        // The icon starts at 60% size and grows back to full size in 150 ms.
        setScaleX(0.6f);
        setScaleY(0.6f);
        animate().scaleX(1f).scaleY(1f).setDuration(150).start();
    }

    public void setListenForRecord(boolean listenForRecord) {
        this.listenForRecord = listenForRecord;
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    public void setOnRecordClickListener(OnRecordClickListener onRecordClickListener) {
        this.onRecordClickListener = onRecordClickListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When not listening, or with no RecordView, this is a plain button and taps reach the
        // click listener.
        if (!listenForRecord || recordView == null)
            return super.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The sheet around the button must not take the slide over as a drag of its own.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                recordView.onActionDown(this, event);
                break;
            case MotionEvent.ACTION_MOVE:
                recordView.onActionMove(this, event);
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture ends the recording gesture the same way a release does.
            case MotionEvent.ACTION_CANCEL:
                recordView.onActionUp(this);
                break;
        }
        // Every event is consumed, so the click listener never fires while listening for
        // recording.
        return true;
    }
}
