package listeners;

/**
 * Told by a video page when its playback controls hide or show, so the screen around it can hide
 * or show its own bars with them.
 */
public interface VideoControlsListener {
    /**
     * Called as the page's controls hide, and onShowControls as they show again.
     */
    void onHideControls();

    void onShowControls();
}
