/*
 * Binds a voice-message row in a chat list. It resets the seek bar and play icon, loads the
 * sender's thumbnail, and shows the duration and read-status icon. It then follows playback
 * through a shared LiveData map keyed by message ID. setStateLiveData has to run before bind,
 * because bind only registers its observer on the LiveData already stored, and it only does so
 * when the base class offers a lifecycleOwner. Taps on the play button go to the base listener's
 * onItemClick. Seek-bar drags go to the VoiceSeekListener with the new progress and the bar's max.
 */
package app.chat.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import de.hdodenhof.circleimageview.CircleImageView
import audio.AudioFocusHelper
import app.chat.base.GroupMessageViewHolder
import listeners.VoiceSeekListener
import listeners.VoiceViewBinder
import app.transfer.ContactUtils
import models.MessageState
import app.transfer.MessageStatus
import app.transfer.MessageTypes
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

/**
 * ViewHolder for audio/voice messages with playback controls
 */
class AudioMessageViewHolder(
    context: Context,
    itemView: View
) : GroupMessageViewHolder(context, itemView), VoiceViewBinder {

    private var playButton: ImageView = itemView.findViewById(R.id.voice_play_btn)
    private var seekBar: SeekBar = itemView.findViewById(R.id.voice_seekbar)
    private val circleImage: CircleImageView = itemView.findViewById(R.id.voice_circle_img)
    private var durationText: TextView = itemView.findViewById(R.id.tv_duration)
    private val statusIcon: ImageView = itemView.findViewById(R.id.voice_message_stat)

    /**
     * Read each time a drag is reported, not at bind, so it can be set before or after bind.
     */
    private var playbackListener: VoiceSeekListener? = null
    /**
     * Shared map from message ID to playback state. Several rows can observe it, and each row
     * reacts only to its own message's entry.
     */
    private var progressData: LiveData<Map<String, MessageState>>? = null
    /**
     * Kept so that the next bind can detach it. Otherwise a recycled row would also react to the
     * message it showed before.
     */
    private var progressObserver: Observer<Map<String, MessageState>>? = null

    override fun bind(message: Message, user: User) {
        super.bind(message, user)

        // Initialize UI
        seekBar.progress = 0
        // A recycled row may still show the previous message's pause icon and seek position. This
        // reset covers the time until an entry for this message arrives.
        playButton.setImageResource(MessageStatus.getPlayPauseIcon(false))

        // Load profile picture
        val fromId = message.fromId
        // If loadThumbnail finds no URL it returns without loading anything, so circleImage keeps
        // whatever image it last showed.
        loadThumbnail(user, fromId, circleImage!!)

        // Set duration
        durationText?.text = MessageTypes.formatDuration(message.mediaDuration)

        // Set listened status icon
        statusIcon!!.setImageResource(
            MessageStatus.getVoiceStatusIcon(message.isRead)
        )

        // Set up play button
        // The clip can be played once its file is downloaded (state 2).
        val notDownloaded = message.downloadUploadState != Message.STATE_DONE
        AudioFocusHelper.setPlayPauseState(playButton, notDownloaded, true)

        // Observe playback progress; a recycled row stops observing for the message it showed before.
        progressObserver?.let { progressData?.removeObserver(it) }
        // Cleared first, so that when lifecycleOwner is null no observer from the earlier bind
        // stays referenced.
        progressObserver = null
        lifecycleOwner?.let { owner ->
            progressObserver = Observer<Map<String, MessageState>> { progressMap ->
                if (progressMap.containsKey(message.messageId)) {
                    // The key can be present with a null value, and the check below skips that
                    // case.
                    val itemProgress = progressMap[message.messageId]

                    if (itemProgress != null) {
                        // Update duration text
                        itemProgress.text?.let {
                            durationText?.text = it
                        }

                        // Update seekbar progress
                        if (itemProgress.progress != -1) {
                            // -1 marks a field that carries no update. For example, progress 30
                            // with max -1 moves the thumb to 30 and keeps the old max.
                            seekBar?.progress = itemProgress.progress
                        }

                        // Update seekbar max
                        if (itemProgress.max != -1) {
                            seekBar?.max = itemProgress.max
                        }

                        // Update play/pause button state
                        playButton!!.setImageResource(
                            MessageStatus.getPlayPauseIcon(itemProgress.isPlaying)
                        )
                    }
                } else {
                    // Reset to default state
                    durationText?.text = MessageTypes.formatDuration(message.mediaDuration)
                }
            }.also { progressData?.observe(owner, it) }
        }

        // Set click listener for play button
        playButton?.setOnClickListener {
            // adapterPosition is read when the click happens, not at bind, so it reflects the
            // row's position at that moment.
            listener?.onItemClick(adapterPosition, itemView, message)
        }

        // Set seek bar listener
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The observer also sets progress from code. Without this filter, those updates
                // would be sent back as seeks.
                if (fromUser) {
                    playbackListener?.onSeek(message, progress, seekBar.max)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    override fun setVoiceListener(listener: VoiceSeekListener) {
        this.playbackListener = listener
    }

    override fun setStateLiveData(data: LiveData<Map<String, MessageState>>) {
        this.progressData = data
    }

    fun getPlaybackListener(): VoiceSeekListener? = playbackListener

    fun getProgressData(): LiveData<Map<String, MessageState>>? = progressData

    /**
     * In a group, when the members list is set, the picture comes from the member whose ID matches
     * fromId. If no member matches, or that member has no thumbnail, nothing loads, even when the
     * user has its own thumbImg. If the group's member list is null, user.thumbImg is used
     * instead.
     */
    private fun loadThumbnail(user: User, fromId: String, view: ImageView) {
        val urlThumbImg = when {
            user.isGroupBool && user.group.users != null -> {
                val contact = ContactUtils.findUserById(fromId, user.group.users)
                contact?.thumbImg ?: return
            }
            user.thumbImg != null -> user.thumbImg
            else -> return
        }

        com.bumptech.glide.Glide.with(context)
            .load(urlThumbImg)
            .into(view)
    }
}
