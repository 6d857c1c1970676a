package events;

/**
 * A group became active or inactive for this user.
 */
public class GroupEvent2 {
    private final String groupId;
    private final boolean active;

    public GroupEvent2(String groupId, boolean active) {
        this.groupId = groupId;
        this.active = active;
    }
}
