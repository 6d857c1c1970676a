// Stands in for AXEmojiView's OnStickerActions (io.github.aghajari:AXEmojiView, not served): taps
// and long presses on a sticker of an AXStickerView.
package com.aghajari.emojiview.listener;

import android.view.View;

import com.aghajari.emojiview.sticker.Sticker;

public interface OnStickerActions {
    void onClick(View view, Sticker sticker, boolean fromRecent);

    boolean onLongClick(View view, Sticker sticker, boolean fromRecent);
}
