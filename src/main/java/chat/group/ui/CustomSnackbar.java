/*
 * Wraps a Material Snackbar that is created with an empty message and indefinite length, so it
 * stays up until dismiss() is called, and callers set its text through getMessageText(). After the
 * anchor view's global layout, the snackbar's layout gets SnackbarNoSwipeBehavior if it sits in a
 * CoordinatorLayout, so the user can't swipe it away.
 */
package chat.group.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.snackbar.Snackbar;
import com.two3four.R;

public class CustomSnackbar {
    private Snackbar snackbar;
    private Snackbar.SnackbarLayout snackbarLayout;
    private View anchorView;
    private TextView messageText;

    public CustomSnackbar(View anchorView, int backgroundColor) {
        this.anchorView = anchorView;
        snackbar = Snackbar.make(anchorView, "", Snackbar.LENGTH_INDEFINITE);
        snackbarLayout = (Snackbar.SnackbarLayout) snackbar.getView();
        anchorView.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // block user swipe from changing snackbar state
                ViewGroup.LayoutParams lp = snackbarLayout.getLayoutParams();
                // Other parent layouts have no behaviour slot, so they keep their default swipe
                // handling.
                if (lp instanceof CoordinatorLayout.LayoutParams) {
                    CoordinatorLayout.LayoutParams coordinatorParams = (CoordinatorLayout.LayoutParams) lp;
                    coordinatorParams.setBehavior(new SnackbarNoSwipeBehavior());
                    // Setting the params back makes the view pick up the changed behaviour.
                    snackbarLayout.setLayoutParams(lp);
                }

                snackbarLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

            }
        });

        snackbarLayout.setBackgroundColor(backgroundColor);
        // Cached so callers write the message into the very TextView the snackbar displays.
        messageText = snackbar.getView().findViewById(R.id.snackbar_text);
    }

    /**
     * Dismiss the Snackbar if it's currently shown
     */
    public void dismiss() {
        snackbar.dismiss();
    }

    /**
     * Returns the TextView containing the Snackbar's message
     * @return TextView
     */
    public TextView getMessageText() {
        return messageText;
    }

    /**
     *  Check if the snackbar is currently shown
     */
    public boolean isShown() {
        return snackbar.isShown();
    }

    /**
     * Show the Snackbar
     */
    public void show() {
        snackbar.show();
    }
}
