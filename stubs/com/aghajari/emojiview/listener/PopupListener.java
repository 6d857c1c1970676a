// Stands in for AXEmojiView's PopupListener (io.github.aghajari:AXEmojiView, not served): what the
// emoji popup tells about itself and the soft keyboard.
package com.aghajari.emojiview.listener;

public interface PopupListener {
    void onDismiss();

    void onShow();

    void onKeyboardOpened(int height);

    void onKeyboardClosed();
}
