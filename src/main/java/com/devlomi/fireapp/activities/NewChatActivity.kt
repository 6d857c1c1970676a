package com.devlomi.fireapp.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.UserListAdapter
import app.transfer.MessageDatabase
import app.transfer.ContactUtils
import com.devlomi.fireapp.activities.main.messaging.ChatActivity
import com.devlomi.fireapp.model.realms.User
import io.reactivex.disposables.Disposable
import com.two3four.R

/**
 * The new-chat screen: the phone's contacts that use the app (synced from the phone book when the
 * screen opens, if contacts may be read). A tap on a user opens the chat with them; a tap on the
 * photo shows it.
 */
class NewChatActivity : AppCompatActivity(), UserListAdapter.UserActionListener {
    private var sync: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_chat)
        setTitle(R.string.new_chat)
        val recyclerView = findViewById<RecyclerView>(R.id.rv_users)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = UserListAdapter(MessageDatabase.getInstance().contactsList, true, this)

        // The sync runs only when READ_CONTACTS is already granted; no permission is asked here.
        // Without it, the list shows the contacts already stored.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
            // onErrorComplete makes a failed sync end quietly, and the list keeps what it had. The
            // subscription is kept so onDestroy can stop it.
            sync = ContactUtils.syncContacts().onErrorComplete().subscribe()
    }

    override fun onDestroy() {
        // Stops a sync that is still running once the screen is gone.
        sync?.dispose()
        super.onDestroy()
    }

    override fun onUserClick(user: User) {
        startActivity(Intent(this, ChatActivity::class.java).putExtra("uid", user.uid))
        // This screen is closed, so going back from the chat skips the contact list.
        finish()
    }

    override fun onUserPhotoClick(user: User) {
        startActivity(Intent(this, ProfilePhotoDialog::class.java).putExtra("uid", user.uid))
    }
}
