/*
 * Wraps a dialog click listener so the dialog can release it. wrap creates the holder, and the
 * holder is passed to the dialog as its click listener. clearOnDetach registers a window listener
 * on the dialog's decor view, and that listener nulls the delegate. After detach, onClick does
 * nothing, so the dialog no longer holds on to the wrapped listener or anything it captures.
 */
package app.transfer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.ViewTreeObserver;

public final class DetachableClickListener implements DialogInterface.OnClickListener {

    private DialogInterface.OnClickListener delegate;

    private DetachableClickListener(DialogInterface.OnClickListener delegate) {
        this.delegate = delegate;
    }

    public static DetachableClickListener wrap(DialogInterface.OnClickListener delegate) {
        return new DetachableClickListener(delegate);
    }

    // Drops the delegate once the dialog's window is detached
    public void clearOnDetach(Dialog dialog) {
        dialog.getWindow().getDecorView().getViewTreeObserver()
                .addOnWindowAttachListener(new ViewTreeObserver.OnWindowAttachListener() {
            @Override
            public void onWindowAttached() {
            }

            @Override
            public void onWindowDetached() {
                delegate = null;
            }
        });
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The field is read once into a local, so a detach that runs between the null check and
        // the call cannot null the delegate mid-call.
        DialogInterface.OnClickListener delegate = this.delegate;
        if (delegate != null) {
            delegate.onClick(dialog, which);
        }
    }

}
