/*
 * Shows a sticker from its local file, with a spinner while no local path is set. bind toggles the
 * progress bar and loads the image only when message.localPath is non-empty.
 */
package app.chat.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import app.chat.base.GroupMessageViewHolder
import com.bumptech.glide.Glide
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

class StickerViewHolder(context: Context, itemView: View) :
    GroupMessageViewHolder(context, itemView) {

    private val stickerView = itemView.findViewById<ImageView>(R.id.img_received_sticker)
    private val progressBar = itemView.findViewById<ProgressBar>(R.id.progress_received_sticker)

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        progressBar.visibility = if (message.localPath.isNullOrEmpty()) View.VISIBLE else View.GONE

        // A null or empty path loads nothing, and the spinner made visible above covers that case.
        if (!message.localPath.isNullOrEmpty()){
            Glide.with(itemView.context)
                .load(message.localPath)
                .into(stickerView)
        }


    }
}
