package com.devlomi.fireapp.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ForwardAdapter
import app.firebase.FireManager
import app.transfer.MessageDatabase
import app.transfer.CallSignaling
import app.transfer.MessageFactory
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

/**
 * Forwards messages to the users, groups and broadcasts that the user picks. Extras: "chatId", the
 * chat the messages are in, and "messageIds", a String array. Send stores a forwarded copy of each
 * message in each chosen chat (MessageFactory) and sends it as a network job, then the screen
 * finishes with RESULT_OK.
 *
 * The adapters cast their context to this class, so the new-group screen extends it and fills
 * [createScreen] with its own views.
 */
open class ForwardActivity : AppCompatActivity() {
    /** The chosen users, shared with the adapter, which adds and removes them. */
    protected val selectedUsers = ArrayList<User>()
    /**
     * Stays null when a subclass's screen sets no send button. The selection callbacks then change
     * nothing.
     */
    private var sendButton: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createScreen()
    }

    protected open fun createScreen() {
        setContentView(R.layout.activity_forward)
        setTitle(R.string.forward_to)
        val list = findViewById<RecyclerView>(R.id.rv_forward)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = ForwardAdapter(MessageDatabase.getInstance().getGroupsAndContacts(), selectedUsers, true, this, null)
        sendButton = findViewById<View>(R.id.btn_send).apply { setOnClickListener { forwardSelected() } }
    }

    /** A user is about to be added to the selection. */
    open fun onUserSelected() {
        sendButton?.visibility = View.VISIBLE
    }

    /** The last chosen user was removed. */
    open fun onSelectionCleared() {
        sendButton?.visibility = View.GONE
    }

    /** The selection list changed. */
    open fun onSelectedUsersChanged() {}

    private fun forwardSelected() {
        val chatId = intent.getStringExtra("chatId")
        val repository = MessageDatabase.getInstance()
        val messages = intent.getStringArrayExtra("messageIds").orEmpty()
            .mapNotNull { repository.findMessage(it, chatId) }
        // A snapshot, so a change to the selection cannot alter the list while it is being
        // iterated.
        val recipients = ArrayList(selectedUsers)
        // With nothing to send, the screen stays open and no result is set.
        if (messages.isEmpty() || recipients.isEmpty()) return
        // Every user gets a copy of every message, each with a new id: 2 users and 3 messages make
        // 6 sends.
        for (user in recipients) for (message in messages) {
            try {
                val forward = MessageFactory.forwardMessage(message, user, FireManager.generateId())
                CallSignaling.sendMessage(this, forward.messageId, forward.chatId)
            } catch (e: Exception) {
                // One failed copy is logged and the rest still go out. The screen finishes with
                // RESULT_OK regardless.
                e.printStackTrace()
            }
        }
        setResult(Activity.RESULT_OK)
        finish()
    }
}
