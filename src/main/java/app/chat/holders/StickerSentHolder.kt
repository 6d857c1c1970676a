/*
 * Binds a sent sticker row: a progress bar shows while localPath is null or empty, and once it is
 * set Glide loads the sticker from that path.
 */
package app.chat.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import app.chat.base.StatusMessageViewHolder
import com.bumptech.glide.Glide
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

class StickerSentHolder(context: Context, itemView: View) : StatusMessageViewHolder(context, itemView) {
    private val stickerImage = itemView.findViewById<ImageView>(R.id.img_sent_sticker)
    private val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_sent_sticker)
    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        // The progress bar and the image load depend on the same check, so exactly one of them
        // applies on each bind.
        progressBar.visibility =
            if (message.localPath == null || message.localPath.isEmpty()) View.VISIBLE else View.GONE
        if (!message.localPath.isNullOrEmpty()) Glide.with(itemView.context).load(
            message.localPath
        ).into(stickerImage)
    }
}
