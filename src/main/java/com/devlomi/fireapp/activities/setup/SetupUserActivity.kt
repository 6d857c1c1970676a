/*
 * Writes the profile passed in by start's extras to the server, then enters the app. onCreate
 * builds a User from the signed-in uid and the four extras and writes the profile fields under the
 * user's node. Only after that completes does it map the phone number to the uid. On success the
 * user is stored locally, setup is marked done and MainActivity replaces this screen; on failure a
 * toast is shown and the screen stays.
 */
package com.devlomi.fireapp.activities.setup

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.firebase.FireManager
import app.transfer.MessageDatabase
import app.transfer.FirebaseHelper
import app.transfer.Prefs
import app.util.updateChildren2
import com.devlomi.fireapp.activities.main.MainActivity
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/**
 * Saves the profile entered at set-up under the user's node, then opens the home screen.
 */
class SetupUserActivity : AppCompatActivity() {
    /**
     * Holds the save subscription so onDestroy can dispose it.
     */
    private var saving: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_user)
        val user = User().apply {
            uid = FireManager.uid
            phone = intent.getStringExtra(EXTRA_ACCOUNT)
            userName = intent.getStringExtra(EXTRA_NAME)
            status = intent.getStringExtra(EXTRA_STATUS)
            photo = intent.getStringExtra(EXTRA_PHOTO)
        }
        // The uid is left out of the map because it is the key of the node being written.
        val profile = mapOf<String, Any>(
            "phone" to user.phone, "userName" to user.userName, "status" to user.status, "photo" to user.photo
        )
        // andThen starts the phone-to-uid write only after the profile write completes. If the
        // first write fails, the second never runs and the error callback fires.
        saving = FirebaseHelper.usersRef.child(user.uid).updateChildren2(profile)
            .andThen(FirebaseHelper.uidByPhone.updateChildren2(mapOf(user.phone to user.uid)))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // This runs on the main thread because of observeOn, and the local user is saved
                // before setup is marked done.
                MessageDatabase.getInstance().saveObject(user)
                Prefs.setSetupDone(true)
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }, {
                // Nothing is stored locally, setup is not marked done, and the screen stays open.
                Toast.makeText(this, R.string.could_not_save_profile, Toast.LENGTH_LONG).show()
            })
    }

    override fun onDestroy() {
        // Disposing stops the result from reaching this activity after it is destroyed.
        saving?.dispose()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_ACCOUNT = "account"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_STATUS = "status"
        private const val EXTRA_PHOTO = "photo"

        @JvmStatic
        fun start(activity: Activity, account: String, name: String, status: String, photo: String) {
            activity.startActivity(
                Intent(activity, SetupUserActivity::class.java)
                    .putExtra(EXTRA_ACCOUNT, account)
                    .putExtra(EXTRA_NAME, name)
                    .putExtra(EXTRA_STATUS, status)
                    .putExtra(EXTRA_PHOTO, photo)
            )
        }
    }
}
