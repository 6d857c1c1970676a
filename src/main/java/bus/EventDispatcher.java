package bus;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts app events to the subscribers registered on the default EventBus.
 */
public class EventDispatcher {
    private static final EventDispatcher instance = new EventDispatcher();

    public static EventDispatcher getInstance() {
        return instance;
    }

    public void dispatch(Object event) {
        // Every dispatcher posts to the same default bus, so subscribers must register there.
        EventBus.getDefault().post(event);
    }
}
