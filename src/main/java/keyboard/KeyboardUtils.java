package keyboard;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Closes the soft keyboard.
 */
public class KeyboardUtils {

    /**
     * Closes the keyboard that types into the view (the activity's focused view when the view is
     * null).
     */
    public static void hideKeyboard(Activity activity, View view) {
        View target = view != null ? view : activity.getCurrentFocus();
        // When nothing has the focus, the decor view still gives the window's token.
        if (target == null) target = activity.getWindow().getDecorView();
        hide(activity, target);
    }

    /**
     * Closes the keyboard of the window the view is in; the view need not have the focus.
     */
    public static void hideKeyboardFromView(Activity activity, View view) {
        hide(activity, view);
    }

    private static void hide(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 hide the keyboard even when the user opened it on purpose.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
