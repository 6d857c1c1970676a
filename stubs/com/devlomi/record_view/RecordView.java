// Stands in for RecordView's RecordView (com.devlomi.record-view, JitPack only): the strip next to
// the record button showing the recording time and "slide to cancel". The button hands it its
// press (onActionDown), its moves (onActionMove) and its release (onActionUp); the view reports
// start, cancel (slid left past the cancel distance), a release under a second, or the finished
// time to its OnRecordListener.
package com.devlomi.record_view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RecordView extends LinearLayout {
    /** How far left the finger must slide, before the cancel bounds are added. */
    private static final float SLIDE_TO_CANCEL_DP = 100f;
    private static final long BASKET_ANIMATION_MILLIS = 500;

    private final Chronometer counter;
    private final TextView slideToCancel;
    private float cancelBoundsDp = 8f;
    private OnRecordListener recordListener;
    private OnBasketAnimationEndListener basketListener;

    private long startTime;
    private float downX;
    private boolean recording;

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        counter = new Chronometer(context);
        slideToCancel = new TextView(context);
        slideToCancel.setText("< Slide to cancel");
        slideToCancel.setGravity(Gravity.CENTER);
        addView(counter, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(slideToCancel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setCancelBounds(float cancelBounds) {
        cancelBoundsDp = cancelBounds;
    }

    public void setSlideToCancelArrowColor(int color) {
        // The arrow is part of the text here, so it takes the text colour.
    }

    public void setCounterTimeColor(int color) {
        counter.setTextColor(color);
    }

    public void setSlideToCancelTextColor(int color) {
        slideToCancel.setTextColor(color);
    }

    public void setOnRecordListener(OnRecordListener listener) {
        recordListener = listener;
    }

    public void setOnBasketAnimationEndListener(OnBasketAnimationEndListener listener) {
        basketListener = listener;
    }

    public void onActionDown(View recordButton, MotionEvent event) {
        recording = true;
        downX = event.getRawX();
        startTime = SystemClock.elapsedRealtime();
        counter.setBase(startTime);
        counter.start();
        if (recordListener != null) recordListener.onStart();
    }

    public void onActionMove(View recordButton, MotionEvent event) {
        if (!recording) return;
        float moved = event.getRawX() - downX;
        recordButton.setTranslationX(Math.min(0, moved));
        if (-moved > dpToPx(SLIDE_TO_CANCEL_DP + cancelBoundsDp)) {
            recording = false;
            counter.stop();
            recordButton.setTranslationX(0);
            if (recordListener != null) recordListener.onCancel();
            postDelayed(() -> {
                if (basketListener != null) basketListener.onAnimationEnd();
            }, BASKET_ANIMATION_MILLIS);
        }
    }

    public void onActionUp(View recordButton) {
        if (!recording) return;
        recording = false;
        counter.stop();
        recordButton.setTranslationX(0);
        long elapsed = SystemClock.elapsedRealtime() - startTime;
        if (recordListener == null) return;
        if (elapsed < 1000)
            recordListener.onLessThanSecond();
        else
            recordListener.onFinish(elapsed);
    }

    private float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
