/*
 * Swipe-dismiss behaviour whose canSwipeDismissView always returns false, so a snackbar using it
 * can't be swiped away by the user.
 */
package chat.group.ui;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.snackbar.Snackbar;

// used for blocking user from swiping snackbar
class SnackbarNoSwipeBehavior extends SwipeDismissBehavior<Snackbar.SnackbarLayout> {
    @Override
    public boolean canSwipeDismissView(View child) {
        return false;
    }
}
