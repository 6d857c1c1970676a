package app.status

import app.notification.StatusNotifier

/**
 * What happens when the app first sees a contact's new status.
 */
object StatusHelper {

    /**
     * Called once per status, when it has just been fetched and saved: the user is told of it.
     */
    @JvmStatic
    fun notifyNewStatus(uid: String?, statusId: String) {
        // Repeat calls for one status replace the same notification, since its id comes from the
        // status id.
        StatusNotifier.notifyStatus(uid, statusId)
    }
}
