/*
 * Shows an image message in a group chat row, preferring a local file and falling back to the
 * remote media URL. After the base bind, bind picks the source from message.localPath and loads it
 * into one ImageView through Glide.
 */
package app.chat.holders

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.core.view.ViewCompat
import app.chat.base.GroupMessageViewHolder
import com.bumptech.glide.Glide
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import java.io.File

class ImageMessageViewHolder(context: Context, itemView: View) :
    GroupMessageViewHolder(context, itemView) {

    private var imageView: ImageView = itemView.findViewById(R.id.img_msg)

    override fun bind(message: Message, user: User) {
        super.bind(message, user)

        val localPath = message.localPath
        if (localPath == null) {

            try {
                Glide.with(context).load(message.mediaUrl).into(imageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        } else {
            // A stored path can point at a file that no longer exists. Then the remote URL is
            // used, as when no path is stored.
            val isLocalFileExists = File(localPath).exists()
            if (isLocalFileExists) {
                try {
                    val file = File(localPath)
                    Glide.with(context).load(Uri.fromFile(file)).into(imageView)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }
                // Only images loaded from a local file get messageId as their transition name.
                ViewCompat.setTransitionName(imageView, message.messageId)
            } else {
                try {
                    Glide.with(context).load(message.mediaUrl).into(imageView)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        }
    }
}
