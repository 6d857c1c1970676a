// Stands in for AXEmojiView's AXStickerView (io.github.aghajari:AXEmojiView, not served): the
// provider's stickers in a grid, drawn by the provider's loader; taps and long presses go to the
// OnStickerActions listener.
package com.aghajari.emojiview.view;

import android.content.Context;
import android.util.TypedValue;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.aghajari.emojiview.listener.OnStickerActions;
import com.aghajari.emojiview.sticker.Sticker;
import com.aghajari.emojiview.sticker.StickerCategory;
import com.aghajari.emojiview.sticker.StickerProvider;

public class AXStickerView extends AXEmojiBase {
    private OnStickerActions stickerActions;

    public AXStickerView(Context context, String type, StickerProvider provider) {
        super(context);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, getResources().getDisplayMetrics());
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        StickerCategory[] categories = provider.getCategories();
        if (categories != null) {
            // Every category goes into one grid here, while the library shows each category as its
            // own page with tabs.
            for (StickerCategory category : categories) {
                for (Sticker sticker : category.getStickers()) {
                    ImageView item = new ImageView(context);
                    item.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    item.setLayoutParams(new GridLayout.LayoutParams(new android.view.ViewGroup.LayoutParams(size, size)));
                    provider.getLoader().onLoadSticker(item, sticker);
                    item.setOnClickListener(v -> {
                        if (stickerActions != null) stickerActions.onClick(v, sticker, false);
                    });
                    item.setOnLongClickListener(v -> stickerActions != null && stickerActions.onLongClick(v, sticker, false));
                    grid.addView(item);
                }
            }
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(grid);
        addView(scroll);
    }

    public void setOnStickerActionsListener(OnStickerActions listener) {
        stickerActions = listener;
    }
}
