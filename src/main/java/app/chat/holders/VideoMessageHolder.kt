/*
 * Binds a video message row. The thumbnail loads through Glide. The duration label appears only
 * for messages in the done state. A tap on the play button goes to the shared item listener with
 * the position of the row and its message.
 */
package app.chat.holders

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.chat.base.StatusMessageViewHolder
import app.transfer.MessageTypes
import com.bumptech.glide.Glide
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

class VideoMessageHolder(context: Context, itemView: View) : StatusMessageViewHolder(context, itemView) {
    private val thumbnailImage: ImageView = itemView.findViewById(R.id.thumb_img)
    private val playButton: ImageButton = itemView.findViewById(R.id.btn_play_video)
    private val durationText: TextView = itemView.findViewById(R.id.tv_media_duration)
    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        // Duration is shown only once the upload is done (state 2); other states hide it.
        if (message.downloadUploadState != Message.STATE_DONE) {
            durationText.visibility = View.GONE
        } else {
            durationText.visibility = View.VISIBLE
            // formatDuration builds the label text from the stored mediaDuration.
            durationText.text = MessageTypes.formatDuration(message.mediaDuration)
        }
        Glide.with(context)
            .load(message.thumbnail)
            .into(thumbnailImage)
        // A new click listener is set on every bind and replaces the listener from the previous
        // message, so a recycled row reports its current message.
        playButton?.setOnClickListener { v ->

            if (listener != null){
                listener!!.onItemClick(adapterPosition, itemView, message)
            }

        }
    }

}
