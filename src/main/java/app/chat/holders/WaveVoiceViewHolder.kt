/*
 * Shows a voice message row with a play button, seek bar, duration and download size, plus a wave
 * visualizer that replaces a headset icon during playback. bind resets the row to a stopped look.
 * Then, when a lifecycle owner exists, it observes a shared LiveData map of per-message playback
 * states keyed by messageId and routes each update through bindVoiceState. Play taps go to
 * listener through onItemClick. Seek-bar drags go to voiceListener, which is read at drag time.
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
import app.chat.base.GroupMessageViewHolder
import app.transfer.MessageStatus
import app.transfer.MessageTypes
import audio.AudioFocusHelper
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import listeners.VoiceSeekListener
import listeners.VoiceViewBinder
import models.MessageState

class WaveVoiceViewHolder(context: Context, itemView: View) :
    GroupMessageViewHolder(context, itemView),
    VoiceViewBinder {

    private val waveView: MusicWave = itemView.findViewById(R.id.wave_view)
    private val playButton: ImageView = itemView.findViewById(R.id.voice_play_btn)
    private val seekBar: SeekBar = itemView.findViewById(R.id.voice_seekbar)
    private val audioSizeView: TextView = itemView.findViewById(R.id.tv_audio_size)
    private val durationView: TextView = itemView.findViewById(R.id.tv_duration)
    private val headsetIcon: ImageView = itemView.findViewById(R.id.img_headset)

    var voiceListener: VoiceSeekListener? = null
        private set
    var stateLiveData: LiveData<Map<String, MessageState>>? = null
        private set
    private var stateObserver: Observer<Map<String, MessageState>>? = null

    /**
     * An entry for this message overrides the row. A value of -1 in progress or max keeps the
     * current value, and a null waveData leaves the visualizer as it is.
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

                // For example, progress -1 with max 5000 sets only the max and leaves the thumb
                // where it was.
                if (max != -1) {
                    seekBar.max = max
                }

                // Only one indicator is visible at a time: the wave while playing, the headset
                // otherwise.
                if (isPlaying) {
                    headsetIcon.visibility = View.GONE
                    waveView.visibility = View.VISIBLE
                } else {
                    headsetIcon.visibility = View.VISIBLE
                    waveView.visibility = View.GONE
                }

                waveData?.let { waveView.updateVisualizer(it) }

                playButton.setImageResource(
                    MessageStatus.getPlayPauseIcon(
                        isPlaying
                    )
                )
            }

        } else {
            // With no entry, the row returns to the stored duration and the headset, undoing any
            // playing look left on a recycled row.
            durationView.text = MessageTypes.formatDuration(message.mediaDuration)
            headsetIcon.visibility = View.VISIBLE
            waveView.visibility = View.GONE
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

        //audio is not downloaded yet show it's size
        if (message.downloadUploadState != Message.STATE_DONE) {
            audioSizeView.visibility = View.VISIBLE
            // The byte count becomes a short, locale-formatted size string, such as 1.2 MB.
            audioSizeView.text = Formatter.formatShortFileSize(context, message.mediaSize.toLong())
        } else {
            audioSizeView.visibility = View.GONE
        }

        // This resets progress and icon before any state arrives, so a recycled row does not show
        // the previous message's playback.
        seekBar.progress = 0
        playButton.setImageResource(MessageStatus.getPlayPauseIcon(false))
        durationView.text = MessageTypes.formatDuration(message.mediaDuration)

        val notDownloaded =
            message.downloadUploadState != Message.STATE_DONE


        AudioFocusHelper.setPlayPauseState(playButton, notDownloaded, true)

        // Observation starts only if both a lifecycle owner and the state LiveData are set when
        // bind runs. Calling setStateLiveData later affects this row only from the next bind.
        // A recycled row stops observing for the message it showed before.
        stateObserver?.let { stateLiveData?.removeObserver(it) }
        stateObserver = null
        // LiveData delivers its current value once the owner is active, so a row bound during
        // playback shows that state right away. The observer is tied to the owner's lifecycle.
        lifecycleOwner?.let { owner ->
            stateObserver = Observer<Map<String, MessageState>> { voiceMessageMap ->
                bindVoiceState(message, voiceMessageMap)
            }.also { stateLiveData?.observe(owner, it) }
        }
        // The lambda captures this bind's message, so a tap reports the message shown now together
        // with adapterPosition.
        playButton.setOnClickListener { view -> onPlayClick(message, view) }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only user drags (fromUser is true) are forwarded. Progress set from bindVoiceState also
                // fires this callback, with fromUser false, and must not trigger a seek.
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
