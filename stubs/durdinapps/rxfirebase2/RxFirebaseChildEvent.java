// Stand-in for RxFirebase (durdinapps.rxfirebase2): one child event of a database location.
package durdinapps.rxfirebase2;

public class RxFirebaseChildEvent<T> {
    public enum EventType {
        ADDED, CHANGED, REMOVED, MOVED
    }

    private final String key;
    private final T value;
    private final EventType eventType;

    public RxFirebaseChildEvent(String key, T value, EventType eventType) {
        this.key = key;
        this.value = value;
        this.eventType = eventType;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }

    public EventType getEventType() {
        return eventType;
    }

    @Override
    public String toString() {
        return "RxFirebaseChildEvent{" + eventType + " " + key + "}";
    }
}
