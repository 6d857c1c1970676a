/*
 * Binds one chat message to a RecyclerView row and sends the row's clicks to a
 * MessageActionListener. bind fills in the time, size and file name, draws the quoted reply
 * preview and sets up the download or upload button. It then wires the click handlers and attaches
 * observers for selection and transfer progress. The host must set lifecycleOwner,
 * selectedLiveData and progressLiveData before bind, because observers are attached only there;
 * listener is read only when a click happens. Subclasses call super.bind first and then fill their
 * own views.
 */
package app.chat.base

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.format.Formatter
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.text.DateFormat
import java.util.Date
import app.transfer.ContactUtils
import app.transfer.MessagePreview
import com.aghajari.emojiview.view.AXEmojiTextView
import com.bumptech.glide.Glide
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.RealmMessage
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.utils.MyApp
import com.github.abdularis.buttonprogress.DownloadButtonProgress
import com.two3four.R
import extensions.setColorFilter
import listeners.MessageActionListener
import app.types.MediaTypes
import app.firebase.FireManager
import res.DrawableUtils

open class MessageViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Views are looked up once per holder, and any of them may be null when the row layout lacks
     * that id, so every use is null-checked.
     */
    private var timeView: TextView? = itemView.findViewById(R.id.tv_time)
    private var container: View? = itemView.findViewById(R.id.container)

    private val quotedFrame: FrameLayout? = itemView.findViewById(R.id.quoted_message_frame)
    private val quotedColorView: View? = itemView.findViewById(R.id.quoted_color)
    private val quotedNameView: AXEmojiTextView? = itemView.findViewById(R.id.tv_quoted_name)
    private val quotedTextView: AXEmojiTextView? = itemView.findViewById(R.id.tv_quoted_text)
    private val quotedThumbView: ImageView? = itemView.findViewById(R.id.quoted_thumb)

    private var sizeView: TextView? = itemView.findViewById(R.id.tv_size)
    // A document row's name and size, shown whatever its transfer state.
    private val fileNameView: TextView? = itemView.findViewById(R.id.tv_file_name)
    private val fileSizeView: TextView? = itemView.findViewById(R.id.tv_file_size)

    private var progressButton: DownloadButtonProgress? = itemView.findViewById(R.id.progress_button)

    var listener: MessageActionListener? = null
    var lifecycleOwner: LifecycleOwner? = null
    var selectedLiveData: LiveData<List<Message>>? = null
    var progressLiveData: LiveData<Map<String, Int>>? = null
    /**
     * Kept so the next bind can detach them, because each observer captures the message that was
     * bound when it was created.
     */
    private var selectedObserver: Observer<List<Message>>? = null
    private var progressObserver: Observer<Map<String, Int>>? = null

    open fun bind(message: Message, user: User) {
        // The timestamp string is read as epoch milliseconds and shown as a short local time; a
        // null or non-numeric value clears the view.
        timeView?.text = message.timestamp?.toLongOrNull()?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(it)) }
        // A size of 0 or less clears this text, whereas the file size below is formatted even when
        // it is 0.
        sizeView?.text = if (message.mediaSize > 0) Formatter.formatShortFileSize(context, message.mediaSize.toLong()) else null
        fileNameView?.text = message.fileName
        fileSizeView?.text = Formatter.formatShortFileSize(context, message.mediaSize.toLong())

        //handle quoted message
        if (quotedFrame != null) {
            // Rows are recycled, so a message without a reply must hide a frame that a previous
            // message may have shown.
            if (message.replyMessage == null) {
                quotedFrame.visibility = View.GONE
            } else {
                //convert to message object
                val quotedMessage = RealmMessage.toMessage(message.replyMessage)

                //set styles to quoted view
                quotedFrame.setBackgroundColor(ContextCompat.getColor(context, R.color.quoted_received_background_color))
                quotedNameView?.setTextColor(ContextCompat.getColor(context, R.color.quoted_received_text_color))
                quotedTextView?.setTextColor(ContextCompat.getColor(context, R.color.colorText))
                quotedColorView?.setBackgroundColor(ContextCompat.getColor(context, R.color.quoted_received_quoted_color))

                //show quoted frame
                quotedFrame.visibility = View.VISIBLE

                //bind content
                quotedNameView?.text = getSenderName(quotedMessage, user)
                quotedTextView?.text = MessagePreview.describeMessage(quotedMessage, false)

                setQuotedIcon(quotedMessage)

                // A quoted media file present on disk takes priority over its stored thumbnail;
                // with neither, the thumbnail view is hidden so an old image does not linger.
                val quotedPath = quotedMessage.localPath
                if (quotedPath != null && File(quotedPath).exists()) {
                    quotedThumbView?.visibility = View.VISIBLE
                    quotedThumbView?.let { Glide.with(context).load(quotedPath).into(it) }
                } else {
                    if (quotedMessage.thumbnail == null) {
                        quotedThumbView?.visibility = View.GONE
                    } else {
                        quotedThumbView?.visibility = View.VISIBLE
                        quotedThumbView?.let {
                            Glide.with(context)
                                    .load(quotedMessage.thumbnail)
                                    .into(it)
                        }
                    }
                }

                // The click reports the outer message, not the quoted one.
                quotedFrame.setOnClickListener {
                    listener?.onQuotedMessageClick(adapterPosition, itemView, message)
                }

            }
        }

        // When MediaTypes.isFileType holds for the type, the idle icon is the upload drawable;
        // every other type gets the download drawable.
        val downloadDrawable = if (MediaTypes.isFileType(message.type)) R.drawable.ic_file_upload else R.drawable.ic_file_download
        // The !! throws if DrawableUtils returns no drawable.
        val idleIcon = DrawableUtils.getDrawable(context, downloadDrawable)!!

        idleIcon.setColorFilter(context, R.color.white)

        progressButton?.setIdleIcon(idleIcon)
        DownloadButtonStateHelper.setState(progressButton, sizeView, message.downloadUploadState)

        itemView.setOnClickListener {
            listener?.onItemClick(adapterPosition, itemView, message)
        }

        container?.setOnClickListener {
            listener?.onContainerClick(adapterPosition, itemView, message)
        }

        // Returning true consumes the long press, so Android does not also deliver a click to the
        // item.
        itemView.setOnLongClickListener {
            listener?.onItemLongClick(adapterPosition, itemView, message)
            true
        }

        // The container is clickable, so it receives its own touches; it repeats the long-click
        // handling to give the same result anywhere on the row.
        container?.setOnLongClickListener {
            listener?.onItemLongClick(adapterPosition, itemView, message)
            true
        }

        progressButton?.setOnClickListener {
            listener?.onDownloadClick(adapterPosition, itemView, message)
        }

        // With no lifecycle owner set, selection highlighting and progress updates are never
        // observed.
        // A recycled row stops observing for the message it showed before.
        selectedObserver?.let { selectedLiveData?.removeObserver(it) }
        progressObserver?.let { progressLiveData?.removeObserver(it) }
        selectedObserver = null
        progressObserver = null
        // An observer is attached only when both the owner and its LiveData are set. If the
        // LiveData is null, the observer is stored but never attached, and removing it later does
        // nothing.
        lifecycleOwner?.let { owner ->

            selectedObserver = Observer<List<Message>> { list ->
                setSelectedBackground(itemView, list.contains(message))
            }.also { selectedLiveData?.observe(owner, it) }

            // Progress is applied only when the map has an entry for this message's id and its
            // downloadUploadState is 1. For example, an entry of 40 for this id shows the button
            // at 40, while any other state ignores the entry.
            progressObserver = Observer<Map<String, Int>> { map ->
                if (map.containsKey(message.messageId)
                        && message.downloadUploadState == 1
                        && message.downloadUploadState == 1) {
                    val progress = map[message.messageId]

                    progress?.let {
                        progressButton?.visibility = View.VISIBLE
                        progressButton?.setProgress(it)
                    }

                }
            }.also { progressLiveData?.observe(owner, it) }
        }

    }


    /**
     * Picks the quoted sender's label: the you string for the current uid, the member's proper
     * name in a group, and otherwise the passed user's name. A group sender not found among the
     * members gives an empty name. A message with a status gets a bullet and the status string
     * appended.
     */
    private fun getSenderName(message: Message, user: User?): String {
        val senderId = message.fromId
        var nameToDisplay = ""

        when {
            senderId == FireManager.uid -> nameToDisplay = context.resources.getString(R.string.you)

            user?.isGroupBool == true && user?.group != null && user.group.groupId != null -> {
                val contactUser = ContactUtils.findUserById(senderId, user.group.users)
                if (contactUser != null) nameToDisplay = contactUser.properUserName
            }

            else -> user?.userName?.let { nameToDisplay = it }
        }

        if (message.status != null) {
            nameToDisplay += " • ${MyApp.context().getString(R.string.status)}"
        }

        return nameToDisplay
    }

    /**
     * Both branches overwrite the whole item background, so an unselected row becomes transparent
     * whatever background it had before.
     */
    private fun setSelectedBackground(itemView: View, shouldSelect: Boolean) {
        val selectedColor = context.resources.getColor(R.color.item_selected_background_color)

        if (shouldSelect) itemView.setBackgroundColor(selectedColor)
        else itemView.setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * A value of -1 from getIconForType means no icon. mutate keeps the grey tint from changing
     * other users of the same drawable. Text messages and types without an icon clear the start
     * drawable, which a recycled row might still carry.
     */
    private fun setQuotedIcon(message: Message) {
        if (!message.isTextMessage && MessagePreview.getIconForType(message.type) != -1) {
            val drawable = context.resources.getDrawable(MessagePreview.getIconForType(message.type))
            drawable.mutate().setColorFilter(ContextCompat.getColor(context, R.color.grey), PorterDuff.Mode.SRC_IN)
            quotedTextView?.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null)
        } else {
            quotedTextView?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)

        }
    }
}
