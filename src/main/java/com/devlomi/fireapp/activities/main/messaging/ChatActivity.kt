/*
 * Loads the chat's user from the local database by the "uid" extra and watches two live Realm
 * result sets. The chat's messages rebuild the adapter and scroll to the end; the list of all
 * chats covers unread counts. While the screen is resumed, Firebase value listeners follow each
 * unread outgoing message's state, the partner's typing node and their presence. A
 * ListenerRegistry holds these listeners and onPause removes them all. Selection, transfer
 * progress and playback state live in ChatViewModel as LiveData the row holders observe, so
 * EventBus events, received between onStart and onStop, only update the view model.
 * MessagesAdapter flattens the messages into one list of day labels and messages.
 */
package com.devlomi.fireapp.activities.main.messaging

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.ContactsContract
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseActivity
import app.chat.base.MessageViewHolder
import app.chat.holders.ContactMessageViewHolder
import app.chat.holders.ContactViewHolder
import app.chat.holders.DateHolder
import app.chat.holders.EmptyMessageViewHolder
import app.chat.holders.GroupEventHolder
import app.chat.holders.ImageMessageHolder
import app.chat.holders.ImageMessageViewHolder
import app.chat.holders.LocationMessageHolder
import app.chat.holders.LocationViewHolder
import app.chat.holders.SimpleMessageHolder
import app.chat.holders.TextMessageHolder
import app.chat.holders.TextMessageViewHolder
import app.chat.holders.AudioMessageViewHolder
import app.chat.holders.StickerSentHolder
import app.chat.holders.StickerViewHolder
import app.chat.holders.VideoMessageHolder
import app.chat.holders.VideoMessageViewHolder
import app.chat.holders.VoiceCircleViewHolder
import app.chat.holders.WaveAudioViewHolder
import app.chat.holders.WaveVoiceViewHolder
import app.chat.base.GroupSimpleMessageViewHolder
import app.chat.MessageBox
import app.chat.viewmodel.ChatViewModel
import app.firebase.FireManager
import app.transfer.CallNotificationBuilder
import app.transfer.MessageDatabase
import app.transfer.CallSignaling
import app.transfer.CallStarter
import app.transfer.DownloadManager
import app.transfer.FirebaseHelper
import app.transfer.ListenerRegistry
import app.transfer.MessagePreview
import app.transfer.Prefs
import app.transfer.TimeFormatter
import com.devlomi.fireapp.activities.ContactDetailsActivity
import com.devlomi.fireapp.activities.ForwardActivity
import com.devlomi.fireapp.activities.FullscreenActivity
import com.devlomi.fireapp.activities.GroupDetailsActivity
import com.devlomi.fireapp.activities.MediaGalleryActivity
import com.devlomi.fireapp.model.realms.Chat
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.RealmItemGroup
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.services.AudioService
import events.AudioCompletedEvent
import events.AudioErrorEvent
import events.AudioLoadedEvent
import events.AudioPausedEvent
import events.AudioProgressEvent
import events.AudioStartedEvent
import events.DownloadProgressEvent
import events.DownloadEndedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.two3four.R
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import io.reactivex.rxkotlin.addTo
import listeners.ContactActionListener
import listeners.ContactViewBinder
import listeners.MessageActionListener
import listeners.VoiceSeekListener
import listeners.VoiceViewBinder
import java.io.File

/**
 * A chat with one user or group (extra "uid"): its messages with their delivery ticks, an input
 * that sends text, selection (copy, delete, reply with a quote), the partner's typing state, and
 * read receipts for what arrives while the chat is open. Its MessageBox, the status reply's box,
 * sends text, camera and gallery photos and videos, documents, audio files, locations, contacts,
 * voice notes and stickers; the menu starts a voice or video call (a conference call in a group).
 * Voice and audio messages play through AudioService, whose events drive
 * their rows; a media row's transfer button cancels a running transfer or starts it again.
 */
class ChatActivity : BaseActivity(), MessageActionListener, ContactActionListener, VoiceSeekListener {

    /**
     * MAX_FILE_SIZE is 16 * 1024 = 16384 KB, which is 16 MB.
     */
    companion object {
        /** The largest file that can be sent, in KB. */
        const val MAX_FILE_SIZE = 16 * 1024

        /**
         * View types for day rows and for messages whose type getItemViewType doesn't list; all
         * three are below zero.
         */
        private const val TYPE_DAY = -1
        private const val TYPE_SENT_OTHER = -2
        private const val TYPE_RECEIVED_OTHER = -3
    }

    /**
     * Assigned only when the uid resolves. Otherwise the activity finishes before any lateinit
     * below is set, which is why onDestroy checks messages first.
     */
    private lateinit var user: User
    /**
     * The partner's uid is also the chat id, and the partner's key under messageStat, typingStat
     * and lastSeenRef.
     */
    private lateinit var chatId: String
    /**
     * A live Realm result that updates in place; messagesListener hears each change.
     */
    private lateinit var messages: RealmResults<Message>
    private lateinit var viewModel: ChatViewModel
    private lateinit var adapter: MessagesAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var messageInput: EditText
    private lateinit var typingView: TextView
    private lateinit var replyLayout: View
    private lateinit var messageBox: MessageBox
    /**
     * Holds the Firebase listeners added by listenForStates, so onPause can remove them all in one
     * call.
     */
    private val listenerRegistry = ListenerRegistry()
    /**
     * Non-null while the selection bar is up; onItemClick uses it to choose between toggling a row
     * and opening it.
     */
    private var actionMode: ActionMode? = null
    /**
     * The message the next send quotes; MessageBox reads it through its Host and clears it through
     * onMessageSent.
     */
    private var quotedMessage: Message? = null
    /**
     * True between onResume and onPause; it gates read marking, state listening and notification
     * cancelling in the change listeners.
     */
    private var isResumed = false

    private val messagesListener = OrderedRealmCollectionChangeListener<RealmResults<Message>> { _, _ ->
        onMessagesChanged()
    }
    /**
     * Created at construction, so it exists even when onCreate finishes early; onDestroy removes
     * its listener without a check.
     */
    private val chats = MessageDatabase.getInstance().getChats()
    // A message is stored before it is counted as unread: what is counted while the chat is on screen is cleared too.
    private val chatsListener = OrderedRealmCollectionChangeListener<RealmResults<Chat>> { all, _ ->
        if (isResumed && all.any { it.chatId == chatId && it.unReadCount > 0 }) CallNotificationBuilder(this).cancelNotification(chatId, true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val found = MessageDatabase.getInstance().getUser(intent.getStringExtra("uid"))
        // A missing or unknown uid closes the screen before any view, listener or lateinit is set
        // up.
        if (found == null) {
            finish()
            return
        }
        user = found
        chatId = found.uid
        title = found.properUserName
        setContentView(R.layout.activity_chat)

        viewModel = ViewModelProvider(this).get(ChatViewModel::class.java)
        recyclerView = findViewById(R.id.rv_messages)
        messageInput = findViewById(R.id.et_message)
        typingView = findViewById(R.id.tv_typing)
        replyLayout = findViewById(R.id.reply_layout)

        messages = MessageDatabase.getInstance().getChatMessages(chatId)
        adapter = MessagesAdapter()
        // stackFromEnd keeps a short conversation at the bottom, next to the input.
        recyclerView.layoutManager = LinearLayoutManager(this).apply { stackFromEnd = true }
        recyclerView.adapter = adapter
        // First fill, made before the listener is attached, so the list shows without waiting for
        // a Realm change.
        adapter.update()
        messages.addChangeListener(messagesListener)
        chats.addChangeListener(chatsListener)

        // The box sends on its own: at send time it asks the Host for the quote, then calls
        // onMessageSent, which hides the reply bar.
        messageBox = MessageBox(this, user, object : MessageBox.Host {
            override fun getQuotedMessage(): Message? = this@ChatActivity.quotedMessage
            override fun onMessageSent() = setQuotedMessage(null)
        })
        findViewById<View>(R.id.btn_cancel_reply).setOnClickListener { setQuotedMessage(null) }
        messageInput.addTextChangedListener(typingWatcher)
    }

    override fun onStart() {
        super.onStart()
        // Only events posted while registered arrive here. Rows read their state from the view
        // model, which keeps the last values it was given.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        isResumed = true
        // When logged out, isResumed is still set but no reads are marked and nothing is followed.
        if (!Prefs.isLoggedIn()) return
        fireManager.markChatAsRead(this, chatId)
        CallNotificationBuilder(this).cancelNotification(chatId, true)
        // onPause removes every listener, so they are added again on each resume.
        listenForStates()
    }

    override fun onPause() {
        super.onPause()
        isResumed = false
        // Leaving the screen stops all Firebase listening, including typing and presence.
        listenerRegistry.removeAllListeners()
        // Text left in the input means "typing" may have been sent, so 0 is sent on leaving.
        if (Prefs.isLoggedIn() && messageInput.text.isNotEmpty()) setTyping(0)
    }

    override fun onDestroy() {
        super.onDestroy()
        // messages stays unset when onCreate finished early for an unknown user, while chats
        // always exists.
        if (::messages.isInitialized) messages.removeChangeListener(messagesListener)
        chats.removeChangeListener(chatsListener)
    }

    private fun onMessagesChanged() {
        adapter.update()
        // The whole list is rebuilt on any change, then the view jumps to the last row, so each
        // new or changed message scrolls the chat to its end.
        recyclerView.scrollToPosition(adapter.itemCount - 1)
        // What arrives while the chat is on screen is read at once; what I send is followed too.
        if (isResumed && Prefs.isLoggedIn()) {
            fireManager.markChatAsRead(this, chatId)
            listenForStates()
        }
    }

    // -------------------------------------------------------------------------
    // Attachments
    // -------------------------------------------------------------------------

    /** The box's pickers and camera answer here. */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        messageBox.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A true result from closeAttachments means the press closed the attachment panel; only
        // false lets the screen close.
        if (!messageBox.closeAttachments()) super.onBackPressed()
    }

    override fun onMessageContact(contact: RealmItemGroup?) {
        if (contact == null) return
        startActivity(Intent(this, ContactDetailsActivity::class.java).putExtra("contact", contact))
    }

    override fun onAddContact(contact: RealmItemGroup?) {
        if (contact == null) return
        // Opens the system form for a new contact, prefilled with the group id value as name and
        // the first item's value as phone; with no items the phone extra is null.
        startActivity(Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE)
            .putExtra(ContactsContract.Intents.Insert.NAME, contact.groupIdValue)
            .putExtra(ContactsContract.Intents.Insert.PHONE, contact.itemsValue.firstOrNull()?.value))
    }

    private fun setQuotedMessage(message: Message?) {
        quotedMessage = message
        // A null message hides the reply bar and empties its preview text.
        replyLayout.visibility = if (message == null) View.GONE else View.VISIBLE
        findViewById<TextView>(R.id.tv_reply_text).text =
            message?.let { MessagePreview.describeMessage(it, true) }
    }

    // -------------------------------------------------------------------------
    // Delivery states and typing
    // -------------------------------------------------------------------------

    /**
     * Each of my messages that was not read yet follows its state node
     * (messageStat/<receiver uid>/<message id>); the partner's typing node shows "typing…" and
     * their presence node "online" or when they were last seen. A node already followed is skipped.
     */
    private fun listenForStates() {
        // Groups and broadcasts have no single partner, so for them no state, typing or presence
        // is followed.
        if (!user.isGroupBool && !user.isBroadcastBool) {
            for (message in messages) {
                // Only my own messages that are not read yet and are not group events get a state
                // listener.
                if (message.fromId != FireManager.uid || message.messageStatus == Message.STATUS_READ ||
                    message.type == Message.TYPE_GROUP_EVENT) continue
                // The node's key is the message id, which stateListener uses to find the message
                // in Realm.
                listenerRegistry.addValueListener(
                    FirebaseHelper.messageStat.child(chatId).child(message.messageId), stateListener
                )
            }
            // The partner's typing state toward me, at typingStat/<partner uid>/<my uid>.
            listenerRegistry.addValueListener(
                FirebaseHelper.mainRef.child("typingStat").child(chatId).child(FireManager.uid), typingListener
            )
            listenerRegistry.addValueListener(FirebaseHelper.lastSeenRef.child(chatId), presenceListener)
        }
    }

    private val presenceListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            val presence = dataSnapshot.getValue()
            // A number is taken as a last-seen time and formatted, a missing node clears the
            // subtitle, and any other value counts as online.
            supportActionBar?.subtitle = when (presence) {
                is Number -> getString(R.string.last_seen, TimeFormatter.formatTime(presence.toLong()))
                null -> null
                else -> getString(R.string.online)
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }

    private val stateListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // A missing or non-numeric value is ignored, leaving the stored status as it was.
            val state = (dataSnapshot.getValue() as? Number)?.toInt() ?: return
            // The status is saved for this chat; the Realm change then reaches messagesListener,
            // which redraws the rows.
            MessageDatabase.getInstance().setMessageStatusForChat(dataSnapshot.getKey(), chatId, state)
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }

    private val typingListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // A missing or non-numeric value reads as 0, not typing, and hides the label.
            val state = (dataSnapshot.getValue() as? Number)?.toInt() ?: 0
            typingView.visibility = if (state == 0) View.GONE else View.VISIBLE
            // The label's text depends on the state number, as mapped by MediaTypes.getStatText.
            if (state != 0) typingView.text = app.types.MediaTypes.getStatText(this@ChatActivity, state)
        }

        override fun onCancelled(databaseError: DatabaseError) {}
    }

    /**
     * The partner is told when the input starts or stops holding text.
     */
    private val typingWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
            if (!Prefs.isLoggedIn()) return
            val typing = !s.isNullOrEmpty()
            // Only changes are sent: typing "a" then "b" sends 1 once, and clearing the field
            // sends 0 once.
            if (typing != isTyping) setTyping(if (typing) 1 else 0)
        }
    }
    /**
     * The last typing state sent; setTyping sets it before the request goes out.
     */
    private var isTyping = false

    private fun setTyping(state: Int) {
        isTyping = state != 0
        // onErrorComplete drops a failed update without notice; the subscription joins
        // disposables.
        fireManager.updateTypingState(chatId, state, user.isGroupBool, user.isBroadcastBool)
            .onErrorComplete()
            .subscribe()
            .addTo(disposables)
    }

    // -------------------------------------------------------------------------
    // Selection
    // -------------------------------------------------------------------------

    override fun onItemClick(position: Int, itemView: View, message: Message) {
        // In selection mode every tap toggles the row. Otherwise, depending on the type range, the
        // tap opens an image or video fullscreen, plays downloaded audio or voice, or opens a
        // downloaded document.
        if (actionMode != null) toggleSelection(position, message)
        else if (message.localPath != null && (message.type in Message.TYPE_IMAGE..Message.TYPE_RECEIVED_IMAGE step 2 || message.isVideo))
            startActivity(Intent(this, FullscreenActivity::class.java)
                .putExtra("path", message.localPath).putExtra("uid", chatId).putExtra("messageId", message.messageId))
        else if (message.type in Message.TYPE_AUDIO..Message.TYPE_RECEIVED_VOICE && message.isDownloaded)
            play(position, message)
        else if (message.type in Message.TYPE_FILE..Message.TYPE_RECEIVED_FILE && message.isDownloaded)
            openDocument(message.localPath)
    }

    /** A document opens in a viewer of the phone's, which reads it through the app's file provider. */
    private fun openDocument(path: String) {
        // The authority "<package>.files" has to match a FileProvider declared for the app.
        // getUriForFile throws IllegalArgumentException for a file outside the paths that provider
        // shares.
        val uri = FileProvider.getUriForFile(this, "$packageName.files", File(path))
        // The provider supplies the MIME type, and the read grant lets the chosen app open the
        // content URI.
        startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(uri, contentResolver.getType(uri))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
    }

    // -------------------------------------------------------------------------
    // Voice and audio playback
    // -------------------------------------------------------------------------

    /**
     * A tap on the clip that plays pauses it; any other clip starts (again) where it stopped.
     */
    private fun play(position: Int, message: Message) {
        // The chat id and adapter position go with the request and come back in each AudioService
        // event, where playedMessageId turns them into a message id.
        startService(Intent(this, AudioService::class.java).setAction("start_play")
            .putExtra("id", chatId).putExtra("url", message.localPath).putExtra("pos", position)
            .putExtra("progress", viewModel.getMessageProgress(message.messageId)))
    }

    /** A drag seeks the playing clip; a clip that doesn't play starts from there next time. */
    override fun onSeek(message: Message, progress: Int, max: Int) {
        // Whether the clip is playing comes from the view model's states, which onAudioStarted and
        // onAudioPaused keep up to date.
        if (viewModel.messageStates.value?.get(message.messageId)?.isPlaying == true)
            startService(Intent(this, AudioService::class.java).setAction("seek_to")
                .putExtra("id", chatId).putExtra("progress", progress))
        else viewModel.setMessageProgress(message.messageId, progress)
    }

    /** The message id of a playback event's row, or null when the event is of another chat. */
    private fun playedMessageId(eventChatId: String?, position: Int): String? =
        if (eventChatId != chatId) null else adapter.messageAt(position)?.messageId

    /**
     * Every playback handler runs on the main thread and acts only when the event's chat id is
     * this chat's and its position holds a message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAudioLoaded(event: AudioLoadedEvent) {
        playedMessageId(event.chatId, event.position)?.let { viewModel.setMessageLength(it, event.duration) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAudioStarted(event: AudioStartedEvent) {
        playedMessageId(event.chatId, event.position)?.let { viewModel.setPlaying(it, true) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAudioProgress(event: AudioProgressEvent) {
        playedMessageId(event.chatId, event.position)?.let { viewModel.setProgressAndWave(it, event.progress, event.waveform) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAudioPaused(event: AudioPausedEvent) {
        playedMessageId(event.chatId, event.position)?.let { viewModel.setPlaying(it, false) }
    }

    /** The bar stays at the end; the next tap plays the clip from its start. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAudioCompleted(event: AudioCompletedEvent) {
        playedMessageId(event.chatId, event.position)?.let { viewModel.setMessageProgress(it, event.duration) }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAudioError(event: AudioErrorEvent) {
        playedMessageId(event.chatId, event.position)?.let { viewModel.setPlaying(it, false) }
        Toast.makeText(this, R.string.media_player_error, Toast.LENGTH_SHORT).show()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_chat, menu)
        // Group info shows only in groups; the call items are hidden only in broadcasts, so groups
        // keep both.
        menu.findItem(R.id.menu_item_group_info).isVisible = user.isGroupBool
        menu.findItem(R.id.menu_item_voice_call).isVisible = !user.isBroadcastBool
        menu.findItem(R.id.menu_item_video_call).isVisible = !user.isBroadcastBool
        return true
    }

    /** A group chat calls the group as a conference; a one-to-one chat calls its partner. */
    private fun call(isVideo: Boolean) {
        // A new CallStarter for each call, with its work tied to this activity's disposables.
        val callStarter = CallStarter(this, fireManager, disposables)
        if (user.isGroupBool) callStarter.startConferenceCall(isVideo, chatId)
        else callStarter.startCall(isVideo, chatId)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_media -> startActivity(Intent(this, MediaGalleryActivity::class.java).putExtra("uid", chatId))
            R.id.menu_item_group_info -> startActivity(Intent(this, GroupDetailsActivity::class.java).putExtra("uid", chatId))
            R.id.menu_item_voice_call -> call(false)
            R.id.menu_item_video_call -> call(true)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onItemLongClick(position: Int, itemView: View, message: Message) {
        if (actionMode == null) actionMode = startActionMode(actionModeCallback)
        toggleSelection(position, message)
    }

    override fun onContainerClick(position: Int, itemView: View, message: Message) =
        onItemClick(position, itemView, message)

    override fun onQuotedMessageClick(position: Int, itemView: View, message: Message) {
        // A message without a quote does nothing.
        val quotedId = message.replyMessage?.remoteIdValue ?: return
        val index = adapter.positionOf(quotedId)
        // A quoted message not found in this chat's list gives -1, and then nothing scrolls.
        if (index != -1) recyclerView.scrollToPosition(index)
    }

    /**
     * A running transfer (state 1) is cancelled; a file not transferred yet, failed (3) or
     * cancelled (4) is uploaded or downloaded again through a network job, running (1) from now on.
     */
    override fun onDownloadClick(position: Int, itemView: View, message: Message) {
        when {
            // The outgoing flag picks between cancelling an upload and cancelling a download.
            message.downloadUploadState == 1 ->
                if (message.isOutgoing) DownloadManager.cancelUpload(message) else DownloadManager.cancelMessage(message)
            // A finished transfer ignores the button.
            message.downloadUploadState == Message.STATE_DONE -> {}
            else -> {
                // State 1 is written before the job is queued, so the row shows it as running at
                // once and a second tap cancels it instead of queuing it again.
                MessageDatabase.getInstance().setMessagesState(message.messageId, 1)
                if (message.isOutgoing) CallSignaling.retryUpload(this, message.messageId, chatId)
                else CallSignaling.retryDownload(this, message.messageId, chatId, null, 0)
            }
        }
    }

    /** A transfer's progress reaches its row's button. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTransferProgress(event: DownloadProgressEvent) {
        // Progress goes into the view model's LiveData, which the row holders observe.
        viewModel.setProgress(event.messageId, event.progress)
    }

    /** Posted when a transfer ends, however it ended. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTransferEnded(event: DownloadEndedEvent) {
        // Dropped for every outcome, so no leftover percentage stays on the row.
        viewModel.removeProgress(event.messageId)
    }

    private fun toggleSelection(position: Int, message: Message) {
        viewModel.toggleSelection(position, message)
        // An empty selection closes the bar, whose onDestroyActionMode resets the state; otherwise
        // the title shows the count, for example "3".
        if (viewModel.selectedMessages.isEmpty()) actionMode?.finish()
        else actionMode?.title = viewModel.selectedMessages.size.toString()
    }

    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_action_chat, menu)
            return true
        }

        // false: the menu needs no change after it is created.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // A copy, because the actions and mode.finish() change the view model's selection
            // while it is in use.
            val selected = ArrayList(viewModel.selectedMessages)
            when (item.itemId) {
                R.id.menu_item_copy -> copy(selected)
                R.id.menu_item_delete -> for (message in selected)
                    MessageDatabase.getInstance().deleteMessage(chatId, message.messageId, true)
                // Reply needs exactly one selected message; with more, the mode just closes.
                R.id.menu_item_reply -> if (selected.size == 1) setQuotedMessage(selected[0])
                // Forward gets the chat id and the selected ids as a String array.
                R.id.menu_item_forward -> startActivity(Intent(this@ChatActivity, ForwardActivity::class.java)
                    .putExtra("chatId", chatId).putExtra("messageIds", selected.map { it.messageId }.toTypedArray()))
            }
            // Every action ends selection mode, and onDestroyActionMode then clears the selection.
            mode.finish()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            viewModel.clearSelectedMessages()
            // Resetting lets the next long click start a new mode.
            actionMode = null
        }
    }

    private fun copy(selected: List<Message>) {
        // Only text messages are copied, one per line, and a null content gives an empty line; a
        // selection of media alone copies an empty string.
        val text = selected.filter { it.isTextMessage }.joinToString("\n") { it.content ?: "" }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text))
        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show()
    }

    // -------------------------------------------------------------------------
    // Adapter
    // -------------------------------------------------------------------------

    /**
     * The chat's messages in time order, with a day line before the first message of each day.
     */
    private inner class MessagesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * A mixed list of String day labels and Message rows, which getItemViewType and
         * onBindViewHolder tell apart by type.
         */
        private val items = ArrayList<Any>()

        fun update() {
            items.clear()
            var lastDay: String? = null
            for (message in messages) {
                // A missing or non-numeric timestamp counts as time 0, so such messages group
                // under that date.
                val time = message.timestamp?.toLongOrNull() ?: 0L
                // Days are compared as formatted dates: messages at 09:00 and 23:00 on one date
                // share a label, and a new date string adds one.
                val day = DateUtils.formatDateTime(this@ChatActivity, time, DateUtils.FORMAT_SHOW_DATE)
                if (day != lastDay) {
                    items.add(day)
                    lastDay = day
                }
                items.add(message)
            }
            // The whole list changes, so every visible row rebinds on each Realm change.
            notifyDataSetChanged()
        }

        /**
         * Day rows and out-of-range positions give null, so a playback event for a stale position
         * does nothing.
         */
        fun messageAt(position: Int): Message? = items.getOrNull(position) as? Message

        /**
         * Day rows are skipped; -1 when no message has the id.
         */
        fun positionOf(messageId: String): Int =
            items.indexOfFirst { it is Message && it.messageId == messageId }

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int {
            val item = items[position]
            if (item !is Message) return TYPE_DAY
            // A listed type uses its own value as view type; any other message gets a generic sent
            // or received row, chosen by isOutgoing.
            return when (item.type) {
                Message.TYPE_TEXT, Message.TYPE_RECEIVED_TEXT, Message.TYPE_GROUP_EVENT,
                Message.TYPE_SENT_REVOKED, Message.TYPE_IMAGE, Message.TYPE_RECEIVED_IMAGE,
                Message.TYPE_CONTACT, Message.TYPE_RECEIVED_CONTACT,
                Message.TYPE_LOCATION, Message.TYPE_RECEIVED_LOCATION,
                Message.TYPE_VIDEO, Message.TYPE_RECEIVED_VIDEO, Message.TYPE_AUDIO, Message.TYPE_RECEIVED_AUDIO,
                Message.TYPE_VOICE, Message.TYPE_RECEIVED_VOICE,
                Message.TYPE_STICKER, Message.TYPE_RECEIVED_STICKER, Message.TYPE_FILE, Message.TYPE_RECEIVED_FILE -> item.type
                else -> if (item.isOutgoing) TYPE_SENT_OTHER else TYPE_RECEIVED_OTHER
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val context = this@ChatActivity
            fun inflate(layout: Int) = LayoutInflater.from(context).inflate(layout, parent, false)
            return when (viewType) {
                TYPE_DAY -> DateHolder(inflate(R.layout.row_day))
                Message.TYPE_GROUP_EVENT -> GroupEventHolder(context, inflate(R.layout.row_group_event))
                Message.TYPE_TEXT -> TextMessageHolder(context, inflate(R.layout.row_sent_message_text))
                Message.TYPE_RECEIVED_TEXT -> TextMessageViewHolder(context, inflate(R.layout.row_received_message_text))
                Message.TYPE_IMAGE -> ImageMessageHolder(context, inflate(R.layout.row_sent_message_img))
                Message.TYPE_RECEIVED_IMAGE -> ImageMessageViewHolder(context, inflate(R.layout.row_received_message_img))
                Message.TYPE_CONTACT -> ContactMessageViewHolder(context, inflate(R.layout.row_sent_message_contact))
                Message.TYPE_RECEIVED_CONTACT -> ContactViewHolder(context, inflate(R.layout.row_received_message_contact))
                Message.TYPE_LOCATION -> LocationMessageHolder(context, inflate(R.layout.row_sent_message_location))
                Message.TYPE_RECEIVED_LOCATION -> LocationViewHolder(context, inflate(R.layout.row_received_message_location))
                Message.TYPE_VIDEO -> VideoMessageHolder(context, inflate(R.layout.row_sent_message_video))
                Message.TYPE_RECEIVED_VIDEO -> VideoMessageViewHolder(context, inflate(R.layout.row_received_message_video))
                Message.TYPE_AUDIO -> WaveAudioViewHolder(context, inflate(R.layout.row_sent_message_audio))
                Message.TYPE_RECEIVED_AUDIO -> WaveVoiceViewHolder(context, inflate(R.layout.row_received_message_audio))
                Message.TYPE_VOICE -> VoiceCircleViewHolder(context, inflate(R.layout.row_sent_message_voice),
                    Prefs.getCurrentUser().thumbImg ?: "")
                Message.TYPE_RECEIVED_VOICE -> AudioMessageViewHolder(context, inflate(R.layout.row_received_message_voice))
                Message.TYPE_STICKER -> StickerSentHolder(context, inflate(R.layout.row_sent_message_sticker))
                Message.TYPE_RECEIVED_STICKER -> StickerViewHolder(context, inflate(R.layout.row_received_message_sticker))
                Message.TYPE_FILE -> EmptyMessageViewHolder(context, inflate(R.layout.row_sent_message_file))
                Message.TYPE_RECEIVED_FILE -> GroupSimpleMessageViewHolder(context, inflate(R.layout.row_received_message_file))
                Message.TYPE_SENT_REVOKED -> SimpleMessageHolder(context, inflate(R.layout.row_sent_message_text))
                TYPE_SENT_OTHER -> EmptyMessageViewHolder(context, inflate(R.layout.row_sent_message_text))
                else -> GroupSimpleMessageViewHolder(context, inflate(R.layout.row_received_message_text))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            // Holders are matched by class in this order, and the first branch that matches wins.
            when (holder) {
                is DateHolder -> holder.dayView.text = item as String
                is GroupEventHolder -> holder.bind(item as Message, user)
                is MessageViewHolder -> {
                    // Each bind hands the holder the shared LiveData, with this activity as
                    // lifecycle owner, so the holder's observers stop with the activity.
                    holder.listener = this@ChatActivity
                    holder.lifecycleOwner = this@ChatActivity
                    holder.selectedLiveData = viewModel.selection
                    holder.progressLiveData = viewModel.progress
                    // Optional roles: contact rows report taps back here, and voice rows also
                    // observe the per-message playback states.
                    if (holder is ContactViewBinder) holder.setContactListener(this@ChatActivity)
                    if (holder is VoiceViewBinder) {
                        holder.setVoiceListener(this@ChatActivity)
                        holder.setStateLiveData(viewModel.messageStates)
                    }
                    holder.bind(item as Message, user)
                }
            }
        }
    }
}
