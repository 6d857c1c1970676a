// Stands in for AXEmojiView's StickerProvider (io.github.aghajari:AXEmojiView, not served): the
// app's source of sticker pages and of their loader.
package com.aghajari.emojiview.sticker;

public interface StickerProvider {
    StickerCategory[] getCategories();

    StickerLoader getLoader();
}
