/*
 * Builds a new group or broadcast list on top of ForwardActivity's selection handling.
 * createScreen is overridden with this layout, and the base's selection hooks drive the create
 * button and the strip of picked users. Both adapters share the inherited selectedUsers list.
 * create() either stores a broadcast list locally and opens it at once, or stores a group with its
 * creation event and opens its chat only after the server has created the group.
 */
package com.devlomi.fireapp.activities

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.NewGroupUserAdapter
import app.adapters.SelectedUsersAdapter
import app.firebase.FireManager
import app.firebase.GroupRepository
import app.transfer.MessageDatabase
import app.transfer.Prefs
import com.devlomi.fireapp.activities.main.messaging.ChatActivity
import com.devlomi.fireapp.model.realms.Group2
import com.devlomi.fireapp.model.realms.Group3
import com.devlomi.fireapp.model.realms.GroupEvent
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.realm.RealmList

/**
 * A new group or broadcast list (extra "isBroadcast"): the user picks contacts, who show in a
 * strip above the list with a remove button, names the group and creates it. A group is stored
 * here with its creation event and created on the server for its members; a broadcast list is
 * kept on this device. The new chat opens.
 */
class NewGroupActivity : ForwardActivity(), SelectedUsersAdapter.UserRemoveListener {
    private lateinit var usersAdapter: NewGroupUserAdapter
    private lateinit var selectedAdapter: SelectedUsersAdapter
    private lateinit var selectedList: RecyclerView
    private lateinit var createButton: View
    private lateinit var nameInput: EditText
    private val disposables = CompositeDisposable()
    /**
     * The extra is read on each use and defaults to false, so without it the screen creates a
     * group.
     */
    private val isBroadcast get() = intent.getBooleanExtra("isBroadcast", false)

    /**
     * ForwardActivity.onCreate calls this instead of the base layout, so the base's send button is
     * never set up. That is why the hooks below act on createButton.
     */
    override fun createScreen() {
        setContentView(R.layout.activity_new_group)
        setTitle(if (isBroadcast) R.string.new_broadcast else R.string.new_group)
        nameInput = findViewById(R.id.et_group_name)
        selectedList = findViewById(R.id.rv_selected_users)
        selectedList.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        // Both adapters get the same selectedUsers list, so a change made through one shows in the
        // other once it is redrawn.
        selectedAdapter = SelectedUsersAdapter(selectedUsers, this, this)
        selectedList.adapter = selectedAdapter
        val usersList = findViewById<RecyclerView>(R.id.rv_users)
        usersList.layoutManager = LinearLayoutManager(this)
        usersAdapter = NewGroupUserAdapter(MessageDatabase.getInstance().contactsList, selectedUsers, ArrayList(), true, false, this, null)
        usersList.adapter = usersAdapter
        createButton = findViewById<View>(R.id.btn_create).apply { setOnClickListener { create() } }
    }

    override fun onUserSelected() {
        createButton.visibility = View.VISIBLE
    }

    override fun onSelectionCleared() {
        createButton.visibility = View.GONE
    }

    override fun onSelectedUsersChanged() {
        selectedAdapter.notifyDataSetChanged()
        selectedList.visibility = if (selectedUsers.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Removing from the strip edits the shared list and redraws the main list so the user is
     * unchecked. It then refreshes the strip and hides the create button once nobody is left.
     */
    override fun onUserRemoved(user: User) {
        selectedUsers.remove(user)
        usersAdapter.notifyDataSetChanged()
        onSelectedUsersChanged()
        if (selectedUsers.isEmpty()) onSelectionCleared()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    private fun create() {
        val name = nameInput.text.toString().trim()
        // With nobody picked, create does nothing and shows no message.
        if (selectedUsers.isEmpty()) return
        if (name.isEmpty()) {
            nameInput.error = getString(R.string.group_name)
            return
        }
        val repository = MessageDatabase.getInstance()
        val id = FireManager.generateId()
        // The copy fixes the members, so selection changes after this point do not reach the saved
        // group or the server call.
        val members = ArrayList(selectedUsers)
        val now = System.currentTimeMillis()
        if (isBroadcast) {
            repository.saveObject(User().apply {
                uid = id
                userName = name
                isBroadcastBool = true
                broadcast = Group2().apply {
                    setGroupId(id)
                    setGroupName(name)
                    setTimestamp(now)
                    // A broadcast list holds only the picked users; the signed-in user is not
                    // added.
                    setMembers(RealmList<User>().apply { addAll(members) })
                }
            })
            // The chat is created from the record as saved, read back through getUser.
            repository.createChatForUser(repository.getUser(id))
            openChat(id)
            return
        }
        val me = Prefs.getCurrentUser()
        repository.saveObject(User().apply {
            uid = id
            userName = name
            isGroupBool = true
            group = Group3().apply {
                setGroupId(id)
                setName(name)
                setActive(true)
                setTimestamp(now)
                setCreatedByPhone(Prefs.getMyPhone())
                // The creator goes into users and into memberIds. memberIds is the admin list, so
                // the creator starts as the group's only admin.
                users.add(me)
                users.addAll(members)
                memberIds.add(me.uid)
            }
        })
        // The event is recorded locally before the server call. If that call fails, the local
        // group and event remain, the error is only printed, and the chat does not open.
        GroupEvent(me.uid, GroupEvent.CREATED, null).createGroupEvent(repository.getUser(id), null)
        disposables.add(
            GroupRepository().createGroup(id, name, me.uid, Prefs.getMyPhone(), members.map { it.uid })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ openChat(id) }, { it.printStackTrace() })
        )
    }

    private fun openChat(id: String) {
        startActivity(Intent(this, ChatActivity::class.java).putExtra("uid", id))
        // RESULT_OK tells the screen that started this one that a chat was created.
        setResult(RESULT_OK)
        finish()
    }
}
