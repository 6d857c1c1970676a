package keyboard;

/**
 * Told by TypingHelper of each change of the soft keyboard's height (0 when it is closed) and the
 * screen orientation at that time.
 */
public interface KeyboardHeightObserver {
    /**
     * orientation is a Configuration value and is never UNDEFINED, because TypingHelper reports
     * that as portrait.
     */
    void onKeyboardHeightChanged(int height, int orientation);
}
