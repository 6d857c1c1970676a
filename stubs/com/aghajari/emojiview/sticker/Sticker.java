// Stands in for AXEmojiView's Sticker (io.github.aghajari:AXEmojiView, not served): one sticker
// and the data its provider gave it (a path, a resource, ...).
package com.aghajari.emojiview.sticker;

public class Sticker<T> {
    private final T data;

    public Sticker(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
