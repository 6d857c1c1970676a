package com.devlomi.fireapp.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.two3four.R;

/**
 * The attachment panel of a reply box: camera, gallery, document, audio, location and contact
 * items (view_attachment). It starts hidden; a tap on an item closes the panel and reports the
 * item's id.
 */
public class AttachmentView extends FrameLayout {

    public interface OnAttachmentClickListener {
        void onAttachmentClick(int itemId);
    }

    private OnAttachmentClickListener listener;

    public AttachmentView(Context context) {
        this(context, null);
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attaching to this view makes the items its children, which is what listenToItems walks.
        LayoutInflater.from(context).inflate(R.layout.view_attachment, this, true);
        // This must follow the inflation; views added later get no click listener.
        listenToItems(this);
        setVisibility(GONE);
    }

    public void setOnAttachmentClick(OnAttachmentClickListener listener) {
        this.listener = listener;
    }

    /**
     * Opens the panel, fading in from the view that opened it.
     */
    public void show(View anchor) {
        // Showing again while open does not restart the animation.
        if (isShowing()) return;
        setVisibility(VISIBLE);
        // An anchor not yet laid out (width 0) is skipped, and the pivot stays as it was.
        if (anchor != null && anchor.getWidth() > 0) {
            int[] anchorAt = new int[2], panelAt = new int[2];
            anchor.getLocationOnScreen(anchorAt);
            getLocationOnScreen(panelAt);
            // The pivot is the anchor's centre in panel coordinates. For example, an anchor at x
            // 280 and 40 wide over a panel at x 100 gives a pivot x of 200.
            setPivotX(anchorAt[0] - panelAt[0] + anchor.getWidth() / 2f);
            setPivotY(anchorAt[1] - panelAt[1] + anchor.getHeight() / 2f);
        }
        setAlpha(0f);
        setScaleX(0.8f);
        setScaleY(0.8f);
        animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(200).start();
    }

    public void hide(View anchor) {
        // Cancelling and resetting alpha and scale keeps an interrupted show from leaving the
        // panel faded or shrunk for the next one.
        animate().cancel();
        setAlpha(1f);
        setScaleX(1f);
        setScaleY(1f);
        setVisibility(GONE);
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    /** Every child with an id is an item. */
    private void listenToItems(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A child with an id is an item even if it is a group, and its own children are not
            // searched.
            if (child.getId() != View.NO_ID) {
                child.setOnClickListener(v -> {
                    // The panel closes before the listener hears of the item.
                    hide(v);
                    if (listener != null) listener.onAttachmentClick(v.getId());
                });
            } else if (child instanceof ViewGroup) {
                listenToItems((ViewGroup) child);
            }
        }
    }
}
