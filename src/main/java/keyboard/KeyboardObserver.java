package keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Tells one listener when the soft keyboard of an activity opens or closes: the keyboard counts
 * as open when the window's visible part is more than 15% shorter than its content view.
 */
public class KeyboardObserver {
    /**
     * These are static, so only one activity is observed at a time. The content view is held until
     * unregister, so call it when the activity goes away.
     */
    private static View root;
    private static ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public interface OnKeyboardVisibilityListener {
        void onVisibilityChanged(boolean isShowing);
    }

    /**
     * Starts observing the activity's keyboard; a listener registered before is dropped.
     */
    public static void register(Activity activity, OnKeyboardVisibilityListener listener) {
        unregister();
        View content = activity.findViewById(android.R.id.content);
        // This is an array so the lambda can change it. It starts false, so a keyboard that is
        // closed at first is not reported.
        boolean[] showing = {false};
        layoutListener = () -> {
            Rect visible = new Rect();
            content.getWindowVisibleDisplayFrame(visible);
            int height = content.getRootView().getHeight();
            // height > 0 skips layouts that run before the root is measured. Example: root 2000 px
            // and visible 1400 px give 600 > 300, so the keyboard is open.
            boolean open = height > 0 && height - visible.height() > height * 0.15;
            // Only changes are reported, not every layout.
            if (open != showing[0]) {
                showing[0] = open;
                listener.onVisibilityChanged(open);
            }
        };
        root = content;
        content.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    public static void unregister() {
        if (root != null && layoutListener != null)
            root.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        root = null;
        layoutListener = null;
    }
}
