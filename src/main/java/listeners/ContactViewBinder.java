package listeners;

/**
 * A contact message row that takes the screen's contact listener. Java, so that the sent row
 * (non-null parameter) and the received row (nullable parameter) both override it.
 */
public interface ContactViewBinder {
    /**
     * Kotlin sees a platform type here, so each override may choose its own nullability.
     */
    void setContactListener(ContactActionListener listener);
}
