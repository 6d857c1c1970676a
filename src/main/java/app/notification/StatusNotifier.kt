/*
 * Posts one notification for each new status. Its title is a fixed string and its text is the
 * poster's name from the local database. A tap starts ViewStatusActivity with the user id and the
 * status id. The notification id and the pending intent's request code both come from the status
 * id's hash, so a second call for the same status replaces the first. A null status id hashes to
 * 0.
 */
package app.notification

import android.app.NotificationChannel
import android.app.PendingIntent
import android.content.Intent
import com.devlomi.fireapp.activities.ViewStatusActivity
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.transfer.MessageDatabase
import com.devlomi.fireapp.utils.MyApp
import com.two3four.R

/**
 * Tells the user of a new status; a tap opens it.
 */
object StatusNotifier {
    private const val CHANNEL_ID = "status"

    @JvmStatic
    fun notifyStatus(userId: String?, statusId: String?) {
        val context = MyApp.context()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created on every call; recreating an existing channel with the same id
        // leaves the user's settings for it in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.status), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // The text is empty when no user id is given, when the user is not stored, or when their
        // name is null.
        val name = userId?.let { MessageDatabase.getInstance().getUser(it)?.properUserName } ?: ""
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_status_notification)
            .setContentTitle(context.getString(R.string.new_status))
            .setContentText(name)
            .setAutoCancel(true)
            .setContentIntent(
                PendingIntent.getActivity(
                    context, statusId.hashCode(),
                    Intent(context, ViewStatusActivity::class.java)
                        .putExtra("uid", userId)
                        .putExtra("extra-status-id", statusId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()
        NotificationManagerCompat.from(context).notify(statusId.hashCode(), notification)
    }
}
