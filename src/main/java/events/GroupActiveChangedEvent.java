package events;

/**
 * A group became active or inactive for this user.
 */
public class GroupActiveChangedEvent {
    /**
     * Comes with no getters, so the group id and state are set only here.
     */
    private final String groupId;
    /**
     * True when the group became active, false when it became inactive.
     */
    private final boolean active;

    public GroupActiveChangedEvent(String groupId, boolean active) {
        this.groupId = groupId;
        this.active = active;
    }
}
