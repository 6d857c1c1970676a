// Stands in for AXEmojiView's StickerLoader (io.github.aghajari:AXEmojiView, not served): draws a
// sticker into the view the sticker page made for it.
package com.aghajari.emojiview.sticker;

import android.view.View;

public interface StickerLoader {
    void onLoadSticker(View view, Sticker sticker);
}
