package keyboard;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

/**
 * Measures the soft keyboard's height: an invisible full-height popup that the keyboard resizes
 * sits over the activity; the difference between the screen and the popup's visible part is the
 * keyboard. The observer hears of each change.
 */
public class TypingHelper extends PopupWindow {
    private final Activity activity;
    private final View popupView;
    private KeyboardHeightObserver observer;
    /**
     * -1 is never a measured height, so the first measure always reports.
     */
    private int lastHeight = -1;

    public TypingHelper(Activity activity) {
        super(activity);
        this.activity = activity;
        popupView = new View(activity);
        setContentView(popupView);
        // Together with INPUT_METHOD_NEEDED, this lets the keyboard shrink the popup, and that
        // shrinking is what gets measured.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // Width 0 and a fully transparent background keep the popup unseen, and it covers no part
        // of the screen.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        setBackgroundDrawable(new ColorDrawable(0));
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(this::measure);
    }

    /**
     * Shows the popup over the activity's content; call it once the activity's views are attached.
     */
    public void start() {
        View parent = activity.findViewById(android.R.id.content);
        // showAtLocation needs the parent's window token. Before the views are attached it would
        // fail, so then nothing is shown and start must be called again.
        if (!isShowing() && parent != null && parent.getWindowToken() != null)
            showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
    }

    public void close() {
        observer = null;
        dismiss();
    }

    public void setObserver(KeyboardHeightObserver observer) {
        this.observer = observer;
    }

    private void measure() {
        Rect visible = new Rect();
        popupView.getWindowVisibleDisplayFrame(visible);
        int screenHeight = activity.getWindow().getDecorView().getHeight();
        // Example: decor 2000 and visible bottom 1250 give a keyboard of 750. The result is
        // clamped at 0, and it is also 0 before the decor view is measured.
        int keyboardHeight = screenHeight > 0 ? Math.max(0, screenHeight - visible.bottom) : 0;
        // Only changes reach the observer.
        if (keyboardHeight == lastHeight) return;
        lastHeight = keyboardHeight;
        int orientation = activity.getResources().getConfiguration().orientation;
        if (observer != null)
            observer.onKeyboardHeightChanged(keyboardHeight, orientation == Configuration.ORIENTATION_UNDEFINED ? Configuration.ORIENTATION_PORTRAIT : orientation);
    }
}
