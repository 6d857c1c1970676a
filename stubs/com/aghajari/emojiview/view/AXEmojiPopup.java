// Stands in for AXEmojiView's AXEmojiPopup (io.github.aghajari:AXEmojiView, not served): shows the
// emoji keyboard (a page or pager) in a PopupWindow at the bottom of the EditText's window, in
// place of the soft keyboard; showSearchView swaps in the search view until the popup closes.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.aghajari.emojiview.listener.PopupListener;
import com.aghajari.emojiview.search.AXEmojiSearchView;

public final class AXEmojiPopup {
    private static final int DEFAULT_HEIGHT_DP = 260;

    private final AXEmojiBase content;
    private final FrameLayout frame;
    private final PopupWindow popupWindow;
    private AXEmojiSearchView searchView;
    /**
     * This stub only ever calls onShow and onDismiss and never onKeyboardOpened or
     * onKeyboardClosed, unlike the library's popup, which reports the soft keyboard through them.
     */
    private PopupListener listener;

    public AXEmojiPopup(AXEmojiBase content) {
        this.content = content;
        Context context = content.getContext();
        frame = new FrameLayout(context);
        frame.setBackgroundColor(0xFFF5F5F5);
        popupWindow = new PopupWindow(frame, ViewGroup.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DEFAULT_HEIGHT_DP, context.getResources().getDisplayMetrics()));
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        popupWindow.setOnDismissListener(() -> {
            showContent(this.content);
            if (listener != null) listener.onDismiss();
        });
        showContent(content);
    }

    public void setPopupListener(PopupListener listener) {
        this.listener = listener;
    }

    public void setSearchView(AXEmojiSearchView searchView) {
        this.searchView = searchView;
    }

    public void showSearchView() {
        if (searchView == null) return;
        showContent(searchView);
        searchView.getSearchTextField().requestFocus();
    }

    public void toggle() {
        if (isShowing())
            dismiss();
        else
            show();
    }

    public void show() {
        EditText editText = content.getEditText();
        View root = editText == null ? null : editText.getRootView();
        if (root == null || root.getWindowToken() == null || isShowing()) return;
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) content.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        popupWindow.showAtLocation(root, Gravity.BOTTOM, 0, 0);
        if (listener != null) listener.onShow();
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void dismiss() {
        if (popupWindow.isShowing()) popupWindow.dismiss();
    }

    private void showContent(View view) {
        if (view.getParent() == frame) return;
        frame.removeAllViews();
        if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
        frame.addView(view);
    }

}
