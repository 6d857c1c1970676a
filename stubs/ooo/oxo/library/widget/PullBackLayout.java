// Stand-in for oxoooo's PullBackLayout (ooo.oxo.library.widget, not served): a layout that follows
// a downward drag and tells its callback of the start, the progress (0..1 of its height), and the
// release, as a completed pull (past half the height) or a cancelled one.
package ooo.oxo.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class PullBackLayout extends FrameLayout {

    public interface Callback {
        void onPullStart();

        void onPull(float progress);

        void onPullCancel();

        void onPullComplete();
    }

    private final int touchSlop;
    private Callback callback;
    private float downX;
    private float downY;
    private boolean pulling;
    private float progress;

    public PullBackLayout(Context context) {
        this(context, null);
    }

    public PullBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if (dy > touchSlop && dy > Math.abs(ev.getX() - downX)) {
                    startPull();
                    return true;
                }
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!pulling) {
                    if (ev.getY() - downY <= touchSlop) return true;
                    startPull();
                }
                // The stub only reports this progress and never moves its child view, nor settles
                // it back on release, unlike the library, which drags the child with a
                // ViewDragHelper.
                progress = Math.max(0f, Math.min(1f, (ev.getY() - downY) / Math.max(1, getHeight())));
                if (callback != null) callback.onPull(progress);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pulling) {
                    pulling = false;
                    if (callback != null) {
                        if (progress > 0.5f && ev.getActionMasked() == MotionEvent.ACTION_UP)
                            callback.onPullComplete();
                        else
                            callback.onPullCancel();
                    }
                }
                return true;
        }
        return true;
    }

    private void startPull() {
        pulling = true;
        progress = 0;
        if (callback != null) callback.onPullStart();
    }
}
