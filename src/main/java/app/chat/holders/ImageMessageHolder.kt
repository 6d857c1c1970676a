/*
 * Binds an image message row after the shared status binding, then chooses where Glide loads the
 * picture from. A local file is used when localPath is set and that file still exists; otherwise
 * the remote mediaUrl is loaded. Only the local branch sets a transition name.
 */
package app.chat.holders

import android.content.Context
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.core.view.ViewCompat
import app.chat.base.StatusMessageViewHolder
import com.bumptech.glide.Glide
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import java.io.File

class ImageMessageHolder(context: Context, itemView: View) : StatusMessageViewHolder(context, itemView) {
    private val imageView: ImageView = itemView.findViewById<ImageView>(R.id.img_msg)

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        val path = message.localPath

        // No local copy is recorded, so the image comes from mediaUrl.
        if (path == null) {

            try {
                Glide.with(context).load(message.mediaUrl).into(imageView)
            } catch (e: Exception) {
                e.printStackTrace()
            }


        } else {
            val file = File(path)
            // A recorded path can point to a file that is gone; in that case this falls back to
            // mediaUrl below.
            if (file.exists()) {
                //local path

                try {
                    Glide.with(context)
                        .load(Uri.fromFile(file))
                        .into(imageView)

                    // The message id becomes the transition name, so a shared-element transition
                    // can match this image.
                    ViewCompat.setTransitionName(imageView, message.messageId)

                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                }


            } else {

                //remote url
                try {
                    Glide.with(context).load(message.mediaUrl).into(imageView)
                } catch (e: Exception) {
                    e.printStackTrace()
                }


            }
        }


    }

}
