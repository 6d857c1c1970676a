// Stands in for AXEmojiView's StickerCategory (io.github.aghajari:AXEmojiView, not served): one
// page of stickers.
package com.aghajari.emojiview.sticker;

public interface StickerCategory<T> {
    Sticker[] getStickers();
}
