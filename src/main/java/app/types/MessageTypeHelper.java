package app.types;

/**
 * Messages that tell of something rather than carry content.
 */
public class MessageTypeHelper {
    private static final int GROUP_EVENT = 9999;

    /**
     * Group events and revoked messages.
     */
    public static boolean isInfoType(int type) {
        return type == GROUP_EVENT || MediaTypes.isRevoked(type);
    }
}
