/*
 * Resolves a group invite link in stages. onResume takes the code from the link, GroupInvites maps
 * it to a group id, and fetchGroup loads the group's info and members. From these it builds an
 * unsaved User carrying a Group3 for the sheet. Join registers the user on the server as a
 * non-admin member, and only then saves the group locally, creates its chat and opens it.
 * `fetched` and `joining` keep these steps from repeating.
 */
package com.devlomi.fireapp.activities

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.firebase.FireManager
import app.firebase.GroupRepository
import app.transfer.MessageDatabase
import app.transfer.GroupInvites
import app.transfer.Prefs
import chat.group.ui.CustomSnackbar
import chat.group.ui.GroupInviteBottomSheet
import com.devlomi.fireapp.activities.main.messaging.ChatActivity
import com.devlomi.fireapp.model.realms.Group3
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * Opens a group invite link (http://<group_invite_host>/<invite code>): a sheet shows the group,
 * who created it and its participants, and Join makes the signed-in user a member and opens the
 * group's chat. Cancel, or a link that leads to no group, closes the screen.
 */
class JoinGroupActivity : AppCompatActivity(), GroupInviteBottomSheet.GroupInviteListener {
    private lateinit var sheet: GroupInviteBottomSheet
    private lateinit var snackbar: CustomSnackbar
    private val groupRepository = GroupRepository()
    private val disposables = CompositeDisposable()
    /**
     * Makes the lookup run only on the first onResume; later resumes reuse what the sheet already
     * shows.
     */
    private var fetched = false
    private var groupId: String? = null
    private var invited: User? = null
    /**
     * Blocks a second join while one is pending, and keeps onDismiss from closing the screen
     * during it.
     */
    private var joining = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_join_group)
        snackbar = CustomSnackbar(findViewById<View>(R.id.join_root), Color.DKGRAY)
        sheet = GroupInviteBottomSheet()
        // The sheet is shown empty first and filled later by showGroupInfo once the group is
        // fetched.
        sheet.show(supportFragmentManager, "invite")
    }

    override fun onResume() {
        super.onResume()
        if (fetched) return
        fetched = true
        val inviteCode = intent.data?.lastPathSegment
        if (inviteCode == null) {
            showInvalid()
            return
        }
        GroupInvites.readInviteCode(inviteCode, object : GroupInvites.ReadCallback {
            override fun onFailure() = showInvalid()

            override fun onSuccess(groupId: String) = fetchGroup(groupId)
        })
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    private fun showInvalid() {
        snackbar.messageText.setText(R.string.invalid_invite_link)
        snackbar.show()
    }

    private fun fetchGroup(id: String) {
        // `info` maps the group's fields and `members` maps each uid to its admin flag. Both the
        // error handler and the third handler show the invalid-link message.
        disposables.add(groupRepository.fetchGroup(id).observeOn(AndroidSchedulers.mainThread()).subscribe({ (info, members) ->
            val repository = MessageDatabase.getInstance()
            val group = User().apply {
                uid = id
                userName = info["name"] as? String ?: ""
                photo = info["thumbImg"] as? String
                isGroupBool = true
                group = Group3().apply {
                    setGroupId(id)
                    setName(userName)
                    setActive(true)
                    setCreatedByPhone(info["createdByPhone"] as? String ?: "")
                    for ((uid, admin) in members) {
                        // Only members already in the local database are listed by name. The
                        // others still count toward members.size.
                        repository.getUser(uid)?.let { users.add(it) }
                        // A null or false flag does not add the uid. memberIds therefore holds
                        // only admins, the form GroupDetailsActivity's isAdmin relies on.
                        if (admin == true) memberIds.add(uid)
                    }
                }
            }
            groupId = id
            invited = group
            sheet.showGroupInfo(group, members.size)
        }, { showInvalid() }, { showInvalid() }))
    }

    override fun onJoinClicked() {
        val id = groupId ?: return
        val group = invited ?: return
        if (joining) return
        joining = true
        snackbar.messageText.setText(R.string.joining_group)
        snackbar.show()
        // setAdmin with false adds the signed-in user to the group as a plain member.
        disposables.add(groupRepository.setAdmin(id, FireManager.uid, false).observeOn(AndroidSchedulers.mainThread()).subscribe({
            val repository = MessageDatabase.getInstance()
            // The user is added to the in-memory group before it is saved, so the stored record
            // lists them among the participants.
            group.group.users.add(Prefs.getCurrentUser())
            repository.saveObject(group)
            repository.createChatForUser(repository.getUser(id))
            snackbar.dismiss()
            startActivity(Intent(this, ChatActivity::class.java).putExtra("uid", id))
            finish()
        }, {
            // Resetting the flag lets Join be tried again. The sheet and the fetched group stay as
            // they were.
            joining = false
            snackbar.dismiss()
        }))
    }

    override fun onDismiss() {
        // While a join is pending, the success handler finishes the screen itself.
        if (!joining) finish()
    }
}
