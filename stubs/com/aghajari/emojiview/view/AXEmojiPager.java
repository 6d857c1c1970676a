// Stands in for AXEmojiView's AXEmojiPager (io.github.aghajari:AXEmojiView, not served): several
// pages (emoji, stickers, ...) above a footer with one icon per page and an optional left icon
// (search), whose taps go to the OnFooterItemClicked listener.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class AXEmojiPager extends AXEmojiBase {
    private final List<AXEmojiBase> pages = new ArrayList<>();
    private final FrameLayout pageFrame;
    private final LinearLayout footer;
    private final ImageView leftIcon;
    private OnFooterItemClicked footerListener;

    public AXEmojiPager(Context context) {
        super(context);
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        pageFrame = new FrameLayout(context);
        column.addView(pageFrame, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        footer = new LinearLayout(context);
        footer.setOrientation(LinearLayout.HORIZONTAL);
        column.addView(footer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(44)));
        leftIcon = new ImageView(context);
        leftIcon.setVisibility(GONE);
        leftIcon.setOnClickListener(v -> {
            if (footerListener != null) footerListener.onClick(v, true);
        });
        footer.addView(leftIcon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        addView(column);
    }

    public void addPage(AXEmojiBase page, int iconRes) {
        pages.add(page);
        page.setEditText(getEditText());
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(iconRes);
        int index = pages.size() - 1;
        icon.setOnClickListener(v -> {
            showPage(index);
            if (footerListener != null) footerListener.onClick(v, false);
        });
        footer.addView(icon, new LinearLayout.LayoutParams(dp(44), dp(44)));
        if (pages.size() == 1) showPage(0);
    }

    public AXEmojiBase getPage(int index) {
        return pages.get(index);
    }

    @Override
    public void setEditText(EditText editText) {
        super.setEditText(editText);
        for (AXEmojiBase page : pages) page.setEditText(editText);
    }

    // Pages change by footer taps only in the stand-in.
    public void setSwipeWithFingerEnabled(boolean enabled) {
    }

    public void setLeftIcon(int iconRes) {
        leftIcon.setImageResource(iconRes);
        leftIcon.setVisibility(VISIBLE);
    }

    public void setOnFooterItemClicked(OnFooterItemClicked listener) {
        footerListener = listener;
    }

    private void showPage(int index) {
        pageFrame.removeAllViews();
        View page = pages.get(index);
        if (page.getParent() != null) ((FrameLayout) page.getParent()).removeView(page);
        pageFrame.addView(page);
    }

    private int dp(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public interface OnFooterItemClicked {
        void onClick(View view, boolean leftIcon);
    }
}
