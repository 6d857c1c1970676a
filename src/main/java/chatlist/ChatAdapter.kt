/*
 * Binds the stored chats to list rows and keeps them live when autoUpdate is set. Two sets of
 * state live beside the data. typingStatHashmap, which the owner fills, swaps a row's last message
 * and tick for typing or recording text. selectedChats, which selectItem and deselectItem change,
 * is read back on each bind for the row colour. filter and dispose replace the data set, and taps
 * on rows and photos go to the Listener.
 */
package chatlist

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.chat.MessageFields
import app.firebase.FireManager
import app.transfer.MessageDatabase
import app.types.MediaTypes
import app.types.MessageTypeHelper
import com.bumptech.glide.Glide
import com.devlomi.fireapp.model.realms.Chat
import com.devlomi.fireapp.model.realms.GroupEvent
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import io.realm.RealmRecyclerViewAdapter
import io.realm.RealmResults
import io.realm.Sort

/**
 * The chats, newest last message first: name, photo, last message with its delivery tick, time,
 * unread count, mute, and typing or recording while the other side does so.
 */
class ChatAdapter(
    private val chats: RealmResults<Chat>?,
    autoUpdate: Boolean,
    private val activity: Activity,
    private val listener: Listener
) : RealmRecyclerViewAdapter<Chat, ChatAdapter.ViewHolder>(chats, autoUpdate) {

    /** Typing state (1 typing, 2 recording) by chat id, kept while the other side types. */
    val typingStatHashmap = HashMap<String, Int>()
    /**
     * Only the views of rows passed to selectItem or deselectItem change at once; other rows pick
     * the colour up when they rebind.
     */
    private val selectedChats = ArrayList<Chat>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(activity).inflate(R.layout.row_chat, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // getItem gives null once the data is null or no longer valid, as after dispose; the row
        // is then left unbound.
        val chat = getItem(position) ?: return
        val user = chat.user
        val lastMessage = chat.lastMessage

        holder.nameText.text = user?.properUserName
        holder.timeText.text = chat.formatLastMessageTimestamp()
        holder.lastMessageText.text = if (lastMessage == null) "" else previewText(lastMessage, user)
        holder.countText.visibility = if (chat.unReadCount > 0) View.VISIBLE else View.GONE
        holder.countText.text = chat.unReadCount.toString()
        holder.muteIcon.visibility = if (chat.isMuted) View.VISIBLE else View.GONE
        // Set on every bind, since a recycled row would otherwise keep the colour of the chat it
        // showed before.
        holder.itemView.setBackgroundColor(
            if (selectedChats.contains(chat)) ContextCompat.getColor(activity, R.color.item_selected_background_color)
            else Color.TRANSPARENT
        )

        // The person icon shows while loading and when the user or the thumbnail is missing.
        Glide.with(activity).load(user?.thumbImg).placeholder(R.drawable.ic_person).into(holder.userImage)

        val stat = typingStatHashmap[chat.chatId]
        // Only 1 and 2 count: 2 shows recording and 1 shows typing, while a missing or any other
        // value shows the last message with its tick.
        if (stat == 1 || stat == 2) {
            holder.lastMessageText.visibility = View.GONE
            holder.statusIcon.visibility = View.GONE
            holder.typingText.visibility = View.VISIBLE
            holder.typingText.text = MediaTypes.getStatText(activity, stat)
        } else {
            holder.typingText.visibility = View.GONE
            holder.lastMessageText.visibility = View.VISIBLE
            bindTick(holder.statusIcon, lastMessage)
        }

        holder.itemView.setOnClickListener { listener.onItemClick(chat, holder.itemView) }
        holder.itemView.setOnLongClickListener {
            listener.onItemLongClick(chat, holder.itemView)
            true
        }
        holder.userImage.setOnClickListener { if (user != null) listener.onUserPhotoClick(user) }
    }

    /**
     * The tick of my own last message: the clock, one tick, two, two read; a mic heard or not for
     * a voice message. Nothing for others' messages and for events.
     */
    private fun bindTick(icon: ImageView, message: Message?) {
        // Only my own messages get a tick, found by comparing fromId with the signed-in uid;
        // events and revoked messages never do.
        if (message == null || message.type == Message.TYPE_GROUP_EVENT || MessageTypeHelper.isInfoType(message.type)
            || message.fromId != FireManager.uid
        ) {
            icon.visibility = View.GONE
            return
        }
        icon.visibility = View.VISIBLE
        icon.setImageResource(
            when {
                // Voice messages are tested first, so they show the mic whatever their delivery
                // status. Otherwise pending, received and read each pick their icon, and any other
                // status shows a single tick.
                message.isVoiceMessage ->
                    if (message.isRead) R.drawable.ic_mic_read_with_stroke else R.drawable.ic_mic_sent_with_stroke
                message.messageStatus == Message.STATUS_PENDING -> R.drawable.ic_watch_later_green
                message.messageStatus == Message.STATUS_RECEIVED -> R.drawable.ic_done_all
                message.messageStatus == Message.STATUS_READ -> R.drawable.ic_check_read
                else -> R.drawable.ic_check
            }
        )
    }

    private fun previewText(message: Message, user: User?): String = when {
        // A group event's content is turned into readable text with the chat user's name.
        message.type == Message.TYPE_GROUP_EVENT -> GroupEvent.extractString(message.content, user?.properUserName)
        message.isTextMessage -> message.content ?: ""
        else -> activity.getString(R.string.media_message)
    }

    fun selectItem(view: View, chat: Chat) {
        if (!selectedChats.contains(chat)) selectedChats.add(chat)
        view.setBackgroundColor(ContextCompat.getColor(activity, R.color.item_selected_background_color))
    }

    fun deselectItem(view: View, chat: Chat) {
        selectedChats.remove(chat)
        view.setBackgroundColor(Color.TRANSPARENT)
    }

    fun clearSelection() {
        selectedChats.clear()
        // Rebinds every row, since selected views were coloured directly and must be reset.
        notifyDataSetChanged()
    }

    /**
     * Shows the chats whose name contains the query; all of them for a null or empty query.
     */
    fun filter(query: String?) {
        // An empty query puts back the original results; otherwise the search results are sorted
        // by last message time, newest first, to keep the list's order.
        updateData(
            if (query.isNullOrEmpty()) chats
            else MessageDatabase.getInstance().searchChats(query)
                .sort(MessageFields.LAST_MESSAGE_TIMESTAMP, Sort.DESCENDING)
        )
    }

    /**
     * Stops following the chats.
     */
    fun dispose() {
        // With null data the adapter shows no rows and no longer follows the old results.
        updateData(null)
    }

    interface Listener {
        fun onItemClick(chat: Chat, view: View)
        fun onItemLongClick(chat: Chat, view: View)
        fun onUserPhotoClick(user: User)
        fun onItemAction(action: Int, chatItem: Chat?)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val userImage: ImageView = itemView.findViewById(R.id.img_chat_user)
        val nameText: TextView = itemView.findViewById(R.id.tv_name)
        val timeText: TextView = itemView.findViewById(R.id.tv_time)
        val lastMessageText: TextView = itemView.findViewById(R.id.tv_last_message)
        val typingText: TextView = itemView.findViewById(R.id.tv_typing_stat)
        val statusIcon: ImageView = itemView.findViewById(R.id.img_message_stat)
        val countText: TextView = itemView.findViewById(R.id.tv_unread_count)
        val muteIcon: ImageView = itemView.findViewById(R.id.img_mute)
    }
}
