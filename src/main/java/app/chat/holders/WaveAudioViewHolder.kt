/*
 * Binds an audio-message row that shows a waveform while playing. It shows the file size until the
 * transfer is done and resets the seek bar and play icon. It then follows the shared LiveData map
 * of playback states keyed by message ID. While this message is playing, the waveform view
 * replaces a headset icon and receives waveData frames. setStateLiveData must come before bind,
 * and an observer registers only when lifecycleOwner is non-null. Seek-bar drags go to the
 * VoiceSeekListener, and play taps go to the base listener.
 */
package app.chat.holders

import ak.sh.ay.musicwave.MusicWave
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.text.format.Formatter
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import audio.AudioFocusHelper
import app.chat.base.StatusMessageViewHolder
import listeners.VoiceSeekListener
import listeners.VoiceViewBinder
import models.MessageState
import app.transfer.MessageStatus
import app.transfer.MessageTypes
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

/**
 * ViewHolder for audio messages with waveform visualization
 */
class WaveAudioViewHolder(
    context: Context,
    itemView: View
) : StatusMessageViewHolder(context, itemView), VoiceViewBinder {

    /**
     * Visible only while an entry for this message reports isPlaying. Otherwise the headset icon
     * takes its place.
     */
    private var waveView: MusicWave = itemView.findViewById(R.id.wave_view)
    private var playButton: ImageView = itemView.findViewById(R.id.voice_play_btn)
    private var seekBar: SeekBar = itemView.findViewById(R.id.voice_seekbar)
    private val sizeText: TextView = itemView.findViewById(R.id.tv_audio_size)
    private var durationText: TextView = itemView.findViewById(R.id.tv_duration)
    private var headsetIcon: ImageView = itemView.findViewById(R.id.img_headset)

    /**
     * Looked up when a drag is reported, so it can be set at any time relative to bind.
     */
    private var playbackListener: VoiceSeekListener? = null
    private var progressData: LiveData<Map<String, MessageState>>? = null
    /**
     * The observer from the latest bind, kept so that a rebind can remove it before observing for
     * another message.
     */
    private var progressObserver: Observer<Map<String, MessageState>>? = null

    override fun bind(message: Message, user: User) {
        super.bind(message, user)

        // Initialize UI
        seekBar.progress = 0
        // The reset keeps a recycled row from showing the earlier message's position and icon.
        playButton.setImageResource(MessageStatus.getPlayPauseIcon(false))

        // Show media size until the file is transferred
        if (message.downloadUploadState != Message.STATE_DONE) {
            // The file size is shown in every transfer state except 2 (done), which hides it with GONE.
            sizeText?.run {
                visibility = android.view.View.VISIBLE
                // mediaSize is widened to Long for the platform formatter, which picks the unit
                // and rounding.
                text = Formatter.formatShortFileSize(context, message.mediaSize.toLong())
            }
        } else {
            sizeText?.visibility = android.view.View.GONE
        }

        // Set duration
        durationText?.text = MessageTypes.formatDuration(message.mediaDuration)

        // Set up play button
        playButton?.let {
            val notTransferred = message.downloadUploadState != Message.STATE_DONE
            // The same state test that decides whether the size label shows is passed here as the
            // not-transferred flag.
            AudioFocusHelper.setPlayPauseState(it, notTransferred, true)
        }

        // Observe playback progress; a recycled row stops observing for the message it showed before.
        progressObserver?.let { progressData?.removeObserver(it) }
        // Reset so that, with no lifecycleOwner, no stale observer reference survives from the
        // earlier bind.
        progressObserver = null
        lifecycleOwner?.let { owner ->
            progressObserver = Observer<Map<String, MessageState>> { progressMap ->
                if (progressMap.containsKey(message.messageId)) {
                    val itemProgress = progressMap[message.messageId]

                    if (itemProgress != null) {
                        // Update duration text
                        itemProgress.text?.let {
                            durationText?.text = it
                        }

                        // Update seekbar progress
                        if (itemProgress.progress != -1) {
                            // A value of -1 means no new position. For example, progress 12 with
                            // max -1 sets the thumb to 12 and keeps the current max.
                            seekBar?.progress = itemProgress.progress
                        }

                        // Update seekbar max
                        if (itemProgress.max != -1) {
                            seekBar?.max = itemProgress.max
                        }

                        // Show/hide headset icon based on playback state
                        if (itemProgress.isPlaying) {
                            // Exactly one of the headset icon and the waveform is visible after
                            // each update, chosen by isPlaying.
                            headsetIcon?.visibility = android.view.View.GONE
                            waveView?.visibility = android.view.View.VISIBLE
                        } else {
                            headsetIcon?.visibility = android.view.View.VISIBLE
                            waveView?.visibility = android.view.View.GONE
                        }

                        // If waveData is null, the visualizer keeps the last data it was given.
                        itemProgress.waveData?.let { waveView?.updateVisualizer(it) }

                        playButton?.setImageResource(
                            MessageStatus.getPlayPauseIcon(itemProgress.isPlaying)
                        )
                    }
                } else {
                    // Reset to default state
                    durationText?.text = MessageTypes.formatDuration(message.mediaDuration)
                    // When the map has no entry for this message, the duration, headset and
                    // waveform are reset. The seek bar and play icon keep their current values.
                    headsetIcon?.visibility = android.view.View.VISIBLE
                    waveView?.visibility = android.view.View.GONE
                }
            }.also { progressData?.observe(owner, it) }
        }

        // Set click listener for play button
        playButton?.setOnClickListener {
            listener?.onItemClick(adapterPosition, itemView, message)
        }

        // Set seek bar listener
        seekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    // Only touches by the user are forwarded. Progress set by the observer also
                    // triggers this callback and would otherwise come back as a seek.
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

    /**
     * Only stored here. The observer attaches during the next bind, so calling this after bind has
     * no effect until the row is bound again.
     */
    override fun setStateLiveData(data: LiveData<Map<String, MessageState>>) {
        this.progressData = data
    }

    fun getPlaybackListener(): VoiceSeekListener? = playbackListener

    fun getProgressData(): LiveData<Map<String, MessageState>>? = progressData
}
