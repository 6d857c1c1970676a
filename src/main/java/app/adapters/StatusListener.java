package app.adapters;

/**
 * The screen that shows a status' viewers through {@link SeenByAdapter}.
 */
public interface StatusListener {
}
