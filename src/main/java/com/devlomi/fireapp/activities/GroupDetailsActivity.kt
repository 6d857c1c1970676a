/*
 * Shows a group's details and lets an admin change its participants. The `group` getter queries
 * MessageDatabase on every read, so after a change the list is rebuilt from the stored record.
 * Each admin action first goes to the server as a GroupRepository Completable. Only when that
 * completes does apply() write the change locally, record a GroupEvent and redraw the list. All
 * subscriptions sit in `disposables`, which onDestroy disposes.
 */
package com.devlomi.fireapp.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.GroupParticipantsAdapter
import app.adapters.MediaGridAdapter
import app.firebase.FireManager
import app.firebase.GroupRepository
import app.transfer.MessageDatabase
import app.transfer.GroupInvites
import com.devlomi.fireapp.model.realms.GroupEvent
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * A group's details (extra "uid", the group id): its name, a strip of the media sent in it (a tap
 * opens one full screen, an arrow past 13 the group's gallery) and its participants, admins
 * tagged, the signed-in user shown as "you". An admin taps (or long-presses) another participant
 * to make them admin, dismiss them as admin, or remove them; the invite link button shares the
 * group's link.
 */
class GroupDetailsActivity : AppCompatActivity(), GroupParticipantsAdapter.ParticipantListener {
    private lateinit var groupId: String
    private lateinit var participantsList: RecyclerView
    private val groupRepository = GroupRepository()
    private val disposables = CompositeDisposable()

    /**
     * There is no caching: each read runs a fresh lookup, so it reflects changes written by
     * apply()'s store step.
     */
    private val group: User? get() = MessageDatabase.getInstance().getUser(groupId)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty id rather than null, so groupId is always set before
        // the `group` getter reads it.
        groupId = intent.getStringExtra("uid").orEmpty()
        val group = group
        // A missing record or a user that is not a group finishes the screen before the layout is
        // set. participantsList then stays unset, and showParticipants is only reached after it is
        // assigned.
        if (group?.group == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_group_details)
        findViewById<TextView>(R.id.tv_group_name).text = group.properUserName
        participantsList = findViewById(R.id.rv_participants)
        participantsList.layoutManager = LinearLayoutManager(this)
        findViewById<View>(R.id.btn_invite_link).setOnClickListener { shareInviteLink() }
        findViewById<RecyclerView>(R.id.rv_media).apply {
            layoutManager = LinearLayoutManager(this@GroupDetailsActivity, LinearLayoutManager.HORIZONTAL, false)
            // The media strip gets the message list once, at creation; nothing here refreshes it.
            adapter = MediaGridAdapter(this@GroupDetailsActivity, MessageDatabase.getInstance().getImportantMessages(groupId), group)
        }
        showParticipants()
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    private fun showParticipants() {
        val data = group?.group ?: return
        // The adapter is replaced on each call, with ArrayList copies of the ids and users, so it
        // never holds the stored lists themselves.
        participantsList.adapter = GroupParticipantsAdapter(this, ArrayList(data.memberIds), ArrayList(data.users), this)
    }

    /**
     * memberIds is filled only with admins (JoinGroupActivity adds ids whose admin flag is true,
     * and NewGroupActivity adds the creator), so this is an admin check. It is false when the
     * group or its data is missing.
     */
    private fun isAdmin(uid: String) = group?.group?.memberIds?.contains(uid) == true

    override fun onParticipantClick(user: User, view: View) = showActions(user)

    override fun onParticipantLongClick(user: User, view: View) = showActions(user)

    /** Only an admin gets the actions. */
    private fun showActions(user: User) {
        // Non-admins get no dialog at all.
        if (!isAdmin(FireManager.uid)) return
        val admin = isAdmin(user.uid)
        // The dialog's handler depends on this order: index 0 flips the admin state and index 1
        // removes the user. For example, an admin target shows "dismiss", which calls
        // setAdmin(user, false) and records ADMIN_REMOVED.
        val items = arrayOf(getString(if (admin) R.string.dismiss_as_admin else R.string.make_admin), getString(R.string.remove_participant))
        AlertDialog.Builder(this)
            .setTitle(user.properUserName)
            .setItems(items) { _, which -> if (which == 0) setAdmin(user, !admin) else remove(user) }
            .show()
    }

    private fun setAdmin(user: User, admin: Boolean) {
        val uid = user.uid
        apply(groupRepository.setAdmin(groupId, uid, admin)) {
            MessageDatabase.getInstance().updateGroupMember(groupId, uid, admin)
            GroupEvent(FireManager.uid, if (admin) GroupEvent.ADMIN_ADDED else GroupEvent.ADMIN_REMOVED, uid)
                .createGroupEvent(group, null)
        }
    }

    private fun remove(user: User) {
        val uid = user.uid
        // leaveGroup is called with the other participant's uid, so the server drops them from the
        // group.
        apply(groupRepository.leaveGroup(groupId, uid)) {
            MessageDatabase.getInstance().removeGroupMember(groupId, uid)
            GroupEvent(FireManager.uid, GroupEvent.REMOVED, uid).createGroupEvent(group, null)
        }
    }

    /** Once the server took the change, stores it here and shows the list again. */
    private fun apply(change: Completable, store: () -> Unit) {
        // Both steps run on the main thread after the server completes. An error is only printed,
        // which leaves the local data and the list unchanged.
        disposables.add(change.observeOn(AndroidSchedulers.mainThread()).subscribe({
            store()
            showParticipants()
        }, { it.printStackTrace() }))
    }

    private fun shareInviteLink() {
        GroupInvites.getOrCreateInviteLink(groupId, object : GroupInvites.LookupCallback {
            // A lookup failure is ignored, so nothing is shown to the user.
            override fun onFailure() {}

            override fun onSuccess(inviteCode: String) {
                val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, GroupInvites.buildInviteUrl(inviteCode))
                startActivity(Intent.createChooser(share, getString(R.string.invite_link)))
            }
        })
    }
}
