package app.types;

import com.devlomi.fireapp.model.realms.Message;

/**
 * Messages that tell of something rather than carry content.
 */
public class MessageTypeHelper {
    /**
     * Group events and revoked messages.
     */
    public static boolean isInfoType(int type) {
        // Both the sent and the received revoked types count.
        return type == Message.TYPE_GROUP_EVENT || MediaTypes.isRevoked(type);
    }
}
