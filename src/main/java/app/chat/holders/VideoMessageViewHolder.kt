package app.chat.holders

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import app.chat.base.GroupMessageViewHolder
import app.transfer.MessageTypes
import app.transfer.FileUtils
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

/**
 * ViewHolder for video messages with thumbnail and play button
 */
class VideoMessageViewHolder(
    context: Context,
    itemView: View
) : GroupMessageViewHolder(context, itemView) {

    private val thumbImage: ImageView = itemView.findViewById(R.id.thumb_img)
    private val playButton: ImageButton = itemView.findViewById(R.id.btn_play_video)
    private val durationText: TextView = itemView.findViewById(R.id.tv_media_duration)

    override fun bind(message: Message, user: User) {
        super.bind(message, user)

        // Set duration
        durationText.text = MessageTypes.formatDuration(message.mediaDuration)

        // Load thumbnail
        val thumbUrl = if (message.localPath != null &&
            FileUtils.isValidPath(message.localPath)) {
            // The local file is used only when localPath is set and passes
            // FileUtils.isValidPath. Otherwise the thumbnail loads from the remote URL.
            message.localPath
        } else {
            message.mediaUrl
        }

        com.bumptech.glide.Glide.with(context)
            .load(thumbUrl)
            .into(thumbImage)

        // The play button shows only once the video is downloaded (state 2). Every other state gets
        // GONE, so the button takes no layout space.
        playButton.visibility = if (message.downloadUploadState == Message.STATE_DONE) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }

        // Set click listener
        playButton?.setOnClickListener {
            // adapterPosition is read when the click happens, not when bind ran.
            listener?.onItemClick(adapterPosition, itemView, message)
        }
    }
}
