package app.chat.holders

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import app.chat.base.StatusMessageViewHolder
import app.transfer.ContactUtils
import app.transfer.MessageStatus
import app.transfer.MessageTypes
import audio.AudioFocusHelper
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import de.hdodenhof.circleimageview.CircleImageView
import listeners.VoiceSeekListener
import listeners.VoiceViewBinder
import app.types.MediaTypes
import models.MessageState

/**
 * Voice message row with an avatar and a delivery status icon. myThumbImg is the image loaded when
 * the message is outgoing.
 */
class VoiceCircleViewHolder(context: Context, itemView: View, private val myThumbImg: String) :
    StatusMessageViewHolder(context, itemView),
    VoiceViewBinder {

    private val statusIcon: ImageView = itemView.findViewById(R.id.voice_message_stat)
    private var playButton: ImageView = itemView.findViewById(R.id.voice_play_btn)
    private var seekBar: SeekBar = itemView.findViewById(R.id.voice_seekbar)
    private var avatarView: CircleImageView = itemView.findViewById(R.id.voice_circle_img)
    private var durationView: TextView = itemView.findViewById(R.id.tv_duration)
    var voiceListener: VoiceSeekListener? = null
        private set

    var stateLiveData: LiveData<Map<String, MessageState>>? = null
        private set
    private var stateObserver: Observer<Map<String, MessageState>>? = null

    /**
     * When isOutgoing is true, this always loads myThumbImg. Otherwise it loads the
     * sender's thumbnail. If the contact lookup fails or the thumbnail is null, it returns before
     * into() and the view is left as it is.
     */
    private fun loadAvatar(
        user: User,
        id: String?,
        isOutgoing: Boolean,
        imageView: ImageView
    ) {

        val glideRequest: RequestBuilder<Drawable>
        glideRequest = if (isOutgoing) {
            Glide.with(context)
                .load(myThumbImg)

        } else {
            var requestedUser: User = user
            // In a group that has a contact list, the sender is looked up there by id instead of
            // using the passed user.
            if (user.isGroupBool && user.group.users != null)
                requestedUser =
                    ContactUtils.findUserById(id ?: return, user.group.users)
                        ?: return
            requestedUser.thumbImg
                ?.let { Glide.with(context).load(it) } ?: return
        }

        glideRequest.into(imageView)


    }

    /**
     * Same rules as the waveform row: -1 or null fields keep the current view values. There is no
     * headset or wave toggle here.
     */
    private fun bindVoiceState(message: Message, voiceMessageMap: Map<String, MessageState>) {
        val hasState = voiceMessageMap.containsKey(message.messageId)

        if (hasState) {
            val state = voiceMessageMap[message.messageId]
            state?.apply {
                //if duration is null => don't update
                text?.apply { durationView.text = this }

                if (progress != -1) {
                    seekBar.progress = progress
                }

                if (max != -1) {
                    seekBar.max = max
                }

                playButton.setImageResource(
                    MessageStatus.getPlayPauseIcon(
                        isPlaying
                    )
                )
            }

        } else {
            // With no entry in the map, only the stored duration is restored.
            durationView.text = MessageTypes.formatDuration(message.mediaDuration)
        }

    }

    private fun onPlayClick(message: Message, v: View) {
        listener?.onItemClick(
            adapterPosition,
            itemView,
            message
        )
    }

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        // Resets leftovers from a recycled row before the map can apply a live state.
        seekBar.progress = 0
        playButton.setImageResource(MessageStatus.getPlayPauseIcon(false))

        val userId: String = message.fromId
        // A sent message shows myThumbImg and a received one the sender's thumbnail.
        loadAvatar(user, userId, MediaTypes.isOutgoing(message.type), avatarView)

        durationView.text = MessageTypes.formatDuration(message.mediaDuration)
        // The status icon follows whether the receiver heard it (read) and is set again on every bind.
        statusIcon.setImageResource(message.isRead.let {
            MessageStatus.getVoiceStatusIcon(
                it
            )
        })
        AudioFocusHelper.setPlayPauseState(
            playButton,
            (message.downloadUploadState != Message.STATE_DONE),
            true
        )

        // A recycled row stops observing for the message it showed before.
        stateObserver?.let { stateLiveData?.removeObserver(it) }
        stateObserver = null
        lifecycleOwner?.let { owner ->
            stateObserver = Observer<Map<String, MessageState>> { voiceMessageMap ->
                bindVoiceState(message, voiceMessageMap)
            }.also { stateLiveData?.observe(owner, it) }
        }
        playButton.setOnClickListener { view -> onPlayClick(message, view) }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags made by the user reach voiceListener. Programmatic progress updates
                // pass fromUser as false.
                if (fromUser) voiceListener?.onSeek(message, progress, seekBar.max)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    override fun setVoiceListener(voiceListener: VoiceSeekListener?) {
        this.voiceListener = voiceListener
    }

    override fun setStateLiveData(listStateLiveData: LiveData<Map<String, MessageState>>?) {
        this.stateLiveData = listStateLiveData
    }


}
