package chatlist

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.devlomi.fireapp.activities.ProfilePhotoDialog
import com.devlomi.fireapp.activities.main.messaging.ChatActivity
import com.devlomi.fireapp.model.realms.Chat
import com.devlomi.fireapp.model.realms.GroupEvent
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.devlomi.fireapp.utils.MyApp
import com.google.android.gms.ads.AdView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.two3four.R
import app.main.MainViewModel
import app.transfer.MessageDatabase
import app.transfer.Prefs
import app.transfer.FirebaseHelper
import app.transfer.GroupTypingListener
import app.transfer.ListenerRegistry
import app.transfer.NetworkUtils
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.RealmResults
import app.firebase.FireManager
import app.firebase.GroupRepository
import app.types.MediaTypes
import app.types.MessageTypeHelper
import io.reactivex.disposables.CompositeDisposable
import java.util.ArrayList

class ChatListFragment : v4.BaseFragment(), GroupTypingListener.ChatTypingListener, ActionMode.Callback, ChatAdapter.Listener {

    // views
    private var recyclerView: RecyclerView? = null

    var chatAdapter: ChatAdapter? = null
        private set
    private var layoutManager: LinearLayoutManager? = null
    var chats: RealmResults<Chat>? = null
        private set
    private var chatsChangeListener: OrderedRealmCollectionChangeListener<RealmResults<Chat>>? = null
    private var typingListener: ValueEventListener? = null
    private var voiceListener: ValueEventListener? = null
    private var messageStatListener: ValueEventListener? = null
    private var groupTypingListeners: MutableList<GroupTypingListener>? = null
    private var listenerManager: ListenerRegistry? = null
    private var adView: AdView? = null
    private var host: w4.ActionModeHost? = null
    private var actionMode: ActionMode? = null
    private var menu: Menu? = null
    private val mainViewModel: MainViewModel by activityViewModels()
    private val chatViewModel: ChatViewModel by activityViewModels()
    private val selectedChats = ArrayList<Chat>()
    private val groupRepository = GroupRepository()

    companion object {
        private const val TYPING = 1
        private const val RECORDING = 2
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_chats, container, false)
        findViews(view)
        return view
    }

    private fun findViews(view: View) {
        recyclerView = view.findViewById(R.id.rv_chats)
        setAdView(view.findViewById(R.id.ad_view))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listenerManager = ListenerRegistry()
        chats = MessageDatabase.getInstance().getChats()
        setupRecyclerView()
        initMessageStatListener()
        initTypingListener()
        initVoiceListener()
        initChatsListener()

        loadAd(getAdView())

        mainViewModel.queryText.observe(getViewLifecycleOwner(), {
            onQueryChanged(it)
        })

    }

    override fun onResume() {
        super.onResume()
        attachTypingListeners()
        attachVoiceListeners()
        attachBroadcastStatListeners()
        // The Realm change listener is only registered while the fragment is resumed. Changes that
        // happen while paused are not seen by onChatsChanged, but onResume re-attaches stat listeners
        // for the current chats when it runs again.
        chats?.addChangeListener(chatsChangeListener!!)
    }

    override fun onPause() {
        super.onPause()
        // This mirrors onResume. Every listener attached there is detached here, so each resume attaches
        // a fresh set and listeners do not pile up across pause/resume cycles.
        listenerManager!!.removeAllListeners()
        groupTypingListeners?.forEach {
            it.stop()
        }
        groupTypingListeners?.clear()
        chats?.removeChangeListener(chatsChangeListener!!)
        // Selection and action mode are dropped when the fragment pauses, so a resumed fragment
        // never shows stale selected rows.
        chatAdapter?.clearSelection()
        actionMode?.finish()

    }

    private fun attachBroadcastStatListeners() {
        for (chat in chats ?: emptyList<Chat>()) {
            val user = chat.user
            val lastMessage = chat.lastMessage

            //not broadcast, or lastMessage not initialized yet
            if (user == null || !user.isBroadcastBool || lastMessage == null) continue

            // Messages of type 9999 never get a stat listener, here or in the voice and typing
            // paths.
            if (lastMessage.type == Message.TYPE_GROUP_EVENT) continue

            // A status of 3 is treated as final, so no further stat updates are listened for.
            if (lastMessage.messageStatus == Message.STATUS_READ) continue

            val ref = FirebaseHelper.messageStat.child(chat.chatId).child(lastMessage.messageId)
            listenerManager!!.addValueListener(ref, messageStatListener!!)

        }
    }

    //attach Stat listener for a specific Message of a chat
    private fun attachStatListener(chatId: String, message: Message?) {
        if (message == null) return

        if (message.type == Message.TYPE_GROUP_EVENT) return

        if (message.messageStatus == Message.STATUS_READ) return

        val ref = FirebaseHelper.messageStat.child(chatId).child(message.messageId)

        listenerManager!!.addValueListener(ref, messageStatListener!!)
    }

    //listen to chat typing or recording stat to display it in chatList
    private fun attachTypingListeners() {
        // Typing listeners need FireManager.uid for the path, so nothing is attached when the user
        // is not logged in.
        if (!Prefs.isLoggedIn()) return

        for (chat in chats!!) {
            val user = chat.user ?: continue
            // Active groups get a GroupTypingListener that reports back through onTyping and
            // onTypingStopped. Every other chat listens on typingStat/<their uid>/<my uid>.
            if (user.isGroupBool && user.group.isActive) {
                // The list is created lazily and appended to here. onPause stops its entries and
                // empties it.
                if (groupTypingListeners == null)
                    groupTypingListeners = ArrayList()
                val groupTypingListener = GroupTypingListener(user.group.users, user.uid, this)
                groupTypingListeners!!.add(groupTypingListener)
            } else {

                val uid = user.uid
                val typingRef = FirebaseHelper.mainRef.child("typingStat").child(uid)
                        .child(FireManager.uid)
                listenerManager!!.addValueListener(typingRef, typingListener!!)
            }
        }
    }

    private fun attachVoiceListeners() {
        for (chat in chats!!) {
            val lastMessage = chat.lastMessage
            val user = chat.user

            if (user == null) continue

            // Broadcast chats are skipped here. Their last message is tracked by
            // attachBroadcastStatListeners instead.
            if (user.isBroadcastBool)
                continue


            //attach only if the last message exists, is a voice message,
            // is sent by me and is not marked as seen yet
            if (lastMessage == null || lastMessage.type == Message.TYPE_GROUP_EVENT
                    || !lastMessage.isVoiceMessage
                    || lastMessage.fromId != FireManager.uid
                    || lastMessage.isRead)
                continue

            val messageRef = FirebaseHelper.voiceMessageStat
                    .child(lastMessage.chatId)
                    .child(lastMessage.messageId)

            listenerManager!!.addValueListener(messageRef, voiceListener!!)
        }
    }

    private fun initMessageStatListener() {
        messageStatListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A null value at the node means there is no stat yet, and it is ignored. This
                // guard is what makes the !! on getValue below safe to reach.
                if (dataSnapshot.getValue() == null) return

                val stat = dataSnapshot.getValue(Int::class.java)!!
                val messageId = dataSnapshot.getKey()
                // The snapshot path is <root>/<chatId>/<messageId>, so the parent key is the chat
                // id and the snapshot key is the message id.
                val chatId = dataSnapshot.getRef().getParent()!!.getKey()

                MessageDatabase.getInstance().setMessageStatusForChat(messageId, chatId, stat)
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
    }

    private fun initChatsListener() {
        chatsChangeListener = OrderedRealmCollectionChangeListener { elements: RealmResults<Chat>, changeSet: OrderedCollectionChangeSet ->
            onChatsChanged(elements, changeSet)
        }
    }

    private fun onChatsChanged(elements: RealmResults<Chat>, changeSet: OrderedCollectionChangeSet) {
        // Only the first change range is read. In a batch that changes several chats, only the
        // chat at the start of the first range gets a stat listener.
        val ranges = changeSet.getChangeRanges()
        //only the first changed range is checked
        if (ranges.isNotEmpty()) {
            val chat = elements[ranges[0].startIndex]!!
            val lastMessage = chat.lastMessage
            // Stat listeners are added only while the last message has status 0 or 1.
            // attachStatListener still repeats the 9999 and status 3 checks.
            if (lastMessage != null && lastMessage.messageStatus == Message.STATUS_PENDING
                    || lastMessage != null && lastMessage.messageStatus == Message.STATUS_SENT) {
                attachStatListener(chat.chatId, lastMessage)
            }
        }
    }

    private fun initTypingListener() {
        typingListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.getValue() == null) return
                //typing stat
                val stat = dataSnapshot.getValue(Int::class.java)!!
                //chat id
                val chatId = dataSnapshot.getRef().getParent()!!.getKey()
                //create Temp Chat Referencing this Chat Id
                // so we can use this tempChat to get the index of actual chat in Realm Database
                val tempChat = Chat()
                tempChat.chatId = chatId
                // Chat lookup by a temporary object relies on Chat equality being based on chatId.
                // If it is not, indexOf returns -1 and the update is dropped.
                val index = chats?.indexOf(tempChat) ?: -1
                //means chat is not found in chats list
                if (index == -1) return

                //get view holder for this chat
                val listView = recyclerView
                // The view holder is null when the row is off screen. The stat is then not stored
                // either, so the adapter will not render the typing state on rebind.
                val holder = listView!!.findViewHolderForAdapterPosition(index) as ChatAdapter.ViewHolder?
                        ?: return

                // Storing the stat in typingStatHashmap lets the adapter keep showing the typing
                // text when the row is rebound.
                chatAdapter!!.typingStatHashmap.put(tempChat.chatId, stat)
                val typingText = holder.typingText
                val lastMessageText = holder.lastMessageText
                val statusIcon = holder.statusIcon
                if (stat == TYPING || stat == RECORDING) {
                    lastMessageText.visibility = View.GONE
                    statusIcon.visibility = View.GONE
                    typingText.visibility = View.VISIBLE
                    // The outer check guarantees stat is TYPING or RECORDING, so the return branch
                    // is never taken.
                    typingText.text = getResources().getString(if (stat == TYPING) R.string.typing else if (stat == RECORDING) R.string.recording else return)
                } else {
                    chatAdapter!!.typingStatHashmap.remove(tempChat.chatId)
                    typingText.visibility = View.GONE
                    lastMessageText.visibility = View.VISIBLE
                    //get the LastMessage , maybe it can be null if the chat is empty
                    //show the icon only for a regular message that is sent by me
                    val chat = chats!![index]!!
                    val lastMessage = chat.lastMessage
                    // Only the status icon visibility is restored here, for a regular message sent
                    // by me. Info-type messages and 9999 messages keep it hidden.
                    if (lastMessage != null && lastMessage.type != Message.TYPE_GROUP_EVENT
                            && !MessageTypeHelper.isInfoType(lastMessage.type)
                            && lastMessage.fromId == FireManager.uid)
                        statusIcon.visibility = View.VISIBLE
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
    }

    private fun initVoiceListener() {
        voiceListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.getValue() == null) return

                //messageId
                val messageId = dataSnapshot.getKey()
                //chat id of the voice message
                val chatId = dataSnapshot.getRef().getParent()!!.getKey()

                // Once the voice stat node has any value, the voice message is marked as seen
                // locally.
                MessageDatabase.getInstance().markMessageReadForUser(messageId, chatId)
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        }
    }

    private fun setupRecyclerView() {
        chatAdapter = ChatAdapter(chats, true, requireActivity(), this)
        layoutManager = LinearLayoutManager(getContext())
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.adapter = chatAdapter
    }

    override fun onItemLongClick(chat: Chat, view: View) {

        if (!isActionModeActive) {
            // startActionModeFor triggers onCreateActionMode, which sets actionMode. Selecting
            // after that call lets selectChat update the title and menu of the live mode.
            host!!.startActionModeFor(this)
            selectChat(view, chat)
        }
    }

    private fun selectChat(view: View, chat: Chat) {
        selectedChats.add(chat)
        chatAdapter?.selectItem(view, chat)
        val size = selectedChats.size
        actionMode?.title = "" + size
        updateActionMenu(size)
    }

    override fun onItemClick(chat: Chat, view: View) {
        if (isActionModeActive) {
            if (selectedChats.contains(chat))
                deselectChat(view, chat)
            else
                selectChat(view, chat)
        } else {
            if (chat.user != null) {
                val user = chat.user
                val i = Intent(getActivity(), ChatActivity::class.java)
                i.putExtra("uid", user.uid)
                startActivity(i)
            }
        }
    }

    private fun deselectChat(view: View, chat: Chat) {
        selectedChats.remove(chat)
        chatAdapter?.deselectItem(view, chat)
        actionMode?.title = "" + selectedChats.size
        if (selectedChats.isEmpty()) finishActionMode()
        else updateActionMenu(selectedChats.size)
    }

    private fun updateActionMenu(selectedItems: Int) {
        // When more than one chat is selected and any of them is muted, the mute item is hidden
        // rather than toggled. This avoids a mixed mute state. It shows again once none is.
        if (selectedItems > 1) {
            if (anyMutedSelected()) {
                setMuteItemVisible(false)
            } else {
                //all of them re not muted
                setMuteItemVisible(true)
                setMuteIcon(menu?.findItem(R.id.menu_item_mute), false)
            }
        } else if (selectedItems == 1 && selectedChats.size == 1) {
            //if single chat , get its muted status
            val isMuted = selectedChats[0].isMuted
            setMuteItemVisible(true)
            setMuteIcon(menu?.findItem(R.id.menu_item_mute), isMuted)
        }
        updateMenuItems()
    }

    private fun updateMenuItems() {

        //if at least one of the selected chats is group , hide delete button
        menu?.findItem(R.id.menu_item_delete)?.isVisible = !anyGroupSelected()

        //if all of selected chats are group , show exit group button
        menu?.findItem(R.id.exit_group_item)?.isVisible = areAllSelectedGroups()

    }

    private fun anyGroupSelected(): Boolean {
        // anyGroupSelected and areAllSelectedGroups use chat.user without a null check, so each
        // selected chat must have a user.
        return selectedChats.any { it.user.isGroupBool && it.user.group.isActive }
    }

    private fun areAllSelectedGroups(): Boolean {
        return selectedChats.isNotEmpty() && selectedChats.all { it.user.isGroupBool && it.user.group.isActive }
    }

    private fun setMuteItemVisible(visible: Boolean) {
        val item = menu?.findItem(R.id.menu_item_mute)
        item?.isVisible = visible
    }

    private fun setMuteIcon(item: MenuItem?, isMuted: Boolean) {
        if (item == null) return
        // The icon shows the action that will happen: volume up for a muted chat, which will
        // unmute it, and volume off otherwise.
        item.setIcon(if (isMuted) R.drawable.ic_volume_up else R.drawable.ic_volume_off)
    }

    private fun anyMutedSelected(): Boolean {
        return selectedChats.any { chat -> chat.isMuted }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        //get reference so that we can update the menu items , and we can finish the action mode whenever we want
        actionMode = mode

        val inflater = mode.menuInflater
        inflater.inflate(R.menu.menu_action_chat_list, menu)
        this.menu = menu
        // The title starts at "1" because the mode is only ever started by a long click that
        // selects one chat.
        mode.title = "1"
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Returning false tells the framework the menu was not changed. Menu updates are made
        // directly through the stored menu reference.
        return false
    }

    override fun onActionItemClicked(mode: ActionMode, menuItem: MenuItem): Boolean {

        when (menuItem.itemId) {
            R.id.menu_item_delete -> {
                confirmDeleteChats()
            }
            R.id.exit_group_item -> {
                confirmExitGroups()
            }
            R.id.menu_item_mute -> {
                toggleMute()
            }
        }

        return true
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // Clearing actionMode makes isActionModeActive false, so the next click opens the chat
        // instead of toggling selection.
        actionMode = null
        selectedChats.clear()
        chatAdapter?.clearSelection()
    }

    private fun finishActionMode() {
        actionMode?.finish()
    }

    private val isActionModeActive: Boolean
        get() = actionMode != null

    private fun confirmDeleteChats() {
        AlertDialog.Builder(requireActivity())
                .setTitle(R.string.confirmation)
                .setMessage(R.string.delete_conversation_confirmation)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { dialogInterface: DialogInterface, i: Int -> deleteSelectedChats() }
                .show()
    }

    private fun deleteSelectedChats() {
        for (selectedChat in selectedChats) {
            MessageDatabase.getInstance().deleteChat(selectedChat.chatId)
        }
        // finishActionMode clears selectedChats through onDestroyActionMode, so it has to run
        // after the loop has finished reading the list.
        finishActionMode()
    }


    //show the user's profile photo
    override fun onUserPhotoClick(user: User) {
        val intent = Intent(requireContext(), ProfilePhotoDialog::class.java)
        intent.putExtra("uid", user.uid)
        startActivity(intent)
    }

    override fun onItemAction(action: Int, chatItem: Chat?) {
        val user = chatItem?.user ?: return
        chatViewModel.handleAction(action, user)

    }

    override fun onDestroy() {
        super.onDestroy()
        chatAdapter?.dispose()
    }

    override fun onTyping(action: Int, groupId: String, typingUser: User?) {
        //get index of that group
        val tempChat = Chat()
        tempChat.chatId = groupId
        val index = chats!!.indexOf(tempChat)
        //means chat is not found in chats list
        if (index == -1) return
        // The index lookup happens before the null check on the typing user, but nothing is
        // changed until after both checks pass.
        if (typingUser == null) return

        //real Chat in Realm
        val chat = chats!![index]!!

        //get view for this group chat
        val view = recyclerView!!.findViewHolderForAdapterPosition(index)
        val holder = view as ChatAdapter.ViewHolder?
                ?: return

        chatAdapter!!.typingStatHashmap[chat.chatId] = action
        val typingText = holder.typingText
        val lastMessageText = holder.lastMessageText
        val statusIcon = holder.statusIcon
        if (action == TYPING || action == RECORDING) {
            lastMessageText.visibility = View.GONE
            statusIcon.visibility = View.GONE
            typingText.visibility = View.VISIBLE
            val context = requireContext()
            // This branch only handles TYPING and RECORDING. Other actions leave the row as it
            // was, and onTypingStopped restores it.
            typingText.text = typingUser.userName + " is " + MediaTypes.getStatText(context, action)
        }
    }

    override fun onTypingStopped(groupId: String) {

        //get index of that group
        val tempChat = Chat()
        tempChat.chatId = groupId
        val index = chats!!.indexOf(tempChat)
        //means chat is not found in chats list
        if (index == -1) return

        //real Chat in Realm
        val chat = chats!![index]!!

        //get view for this group chat
        val view = recyclerView!!.findViewHolderForAdapterPosition(index)
        val holder = view as ChatAdapter.ViewHolder?
                ?: return

        val typingText = holder.typingText
        val lastMessageText = holder.lastMessageText
        val statusIcon = holder.statusIcon
        chatAdapter!!.typingStatHashmap.remove(chat.chatId)
        typingText.visibility = View.GONE
        lastMessageText.visibility = View.VISIBLE

        //get the LastMessage , maybe it can be null if the chat is empty
        //show the icon only for a regular message that is sent by me
        val lastChat = chats!![index]!!
        val lastMessage = lastChat.lastMessage
        if (lastMessage != null && lastMessage.type != Message.TYPE_GROUP_EVENT
                && !MessageTypeHelper.isInfoType(lastMessage.type)
                && lastMessage.fromId == FireManager.uid) statusIcon.visibility = View.VISIBLE

    }

    override fun getAdView(): AdView? {
        return adView
    }

    override fun setAdView(adView: AdView?) {
        this.adView = adView
    }

    override fun isAdEnabled(): Boolean {
        // Ads on this screen are controlled by the is_calls_ad_enabled resource flag.
        return getResources().getBoolean(R.bool.is_calls_ad_enabled)
    }

    override fun getDisposables(): CompositeDisposable {
        return disposables
    }

    private val disposables = CompositeDisposable()

    override fun onQueryChanged(query: String?) {
        super.onQueryChanged(query)
        chatAdapter?.filter(query)
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // host is null if the context does not implement w4.ActionModeHost, and onItemLongClick
        // would then throw.
        host = context as? w4.ActionModeHost
    }

    private fun toggleMute() {
        for (chat in selectedChats) {

            //get previous is muted status
            val prevIsMuted = chat.isMuted

            //invert it
            MessageDatabase.getInstance().setChatMuted(chat.chatId, !prevIsMuted)
        }
        // finishActionMode runs after every mute write has been issued, because ending the mode
        // clears selectedChats.
        finishActionMode();
    }

    private fun confirmExitGroups() {
        //check if the user is online
        val isOnline = NetworkUtils.isConnected(MyApp.context())
        // When offline, the exit confirmation is not shown and nothing happens, and the action
        // mode stays open.
        if (!isOnline) return
        AlertDialog.Builder(requireContext())
                .setTitle(R.string.confirmation)
                .setMessage(R.string.exit_group)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes) { dialogInterface: DialogInterface, i: Int -> exitSelectedGroups() }
                .show()
    }

    private fun exitSelectedGroups() {
        for (selectedChat in selectedChats) {

            // Each subscription is added to disposables, which is the collection returned by
            // getDisposables.
            disposables.add(groupRepository
                    .leaveGroup(selectedChat.chatId, FireManager.uid)
                    .subscribe(
                            {
                                // The local exit and the group event with code 4 are recorded only
                                // after leaveGroup succeeds. On failure the local chat is left
                                // unchanged and a toast is shown.
                                MessageDatabase.getInstance().leaveGroup(selectedChat.chatId)
                                GroupEvent(FireManager.uid, GroupEvent.LEFT, null)
                                        .createGroupEvent(selectedChat.user, null)
                            },
                            {
                                onExitError()
                            }
                    ))
        }
        // Each leaveGroup call is subscribed before finishActionMode clears selectedChats. The
        // callbacks keep their own selectedChat reference, so clearing the list afterwards does
        // not change which chat they act on.
        finishActionMode()
    }

    private fun onExitError() {
        Toast.makeText(requireContext(), R.string.error, Toast.LENGTH_SHORT).show()
    }
}
