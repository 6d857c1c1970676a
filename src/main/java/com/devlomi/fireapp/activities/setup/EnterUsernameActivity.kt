/*
 * Collects the user's name at setup. The Next button trims the text and refuses an empty name with
 * an error on the field. Otherwise it saves the stored phone, the name, the default status and an
 * empty photo to Prefs, hands the same values to SetupUserActivity and closes. On a fresh start,
 * when a backup exists, a dialog offers to restore it.
 */
package com.devlomi.fireapp.activities.setup

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.transfer.BackupManager
import app.transfer.Prefs
import backup.InvalidBackupException
import com.two3four.R

/**
 * Asks the new user's name; the profile is kept until it is saved on the server. When a chat
 * backup is found, restoring it is offered first.
 */
class EnterUsernameActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_enter_username)
        val etUsername = findViewById<EditText>(R.id.et_username)
        findViewById<Button>(R.id.btn_next).setOnClickListener {
            val name = etUsername.text.toString().trim()
            if (name.isEmpty()) {
                etUsername.error = getString(R.string.enter_your_name)
                // A blank or whitespace-only name stops here, and nothing is saved.
                return@setOnClickListener
            }
            val status = getString(R.string.default_status)
            Prefs.saveSetupInfo(Prefs.getMyPhone(), name, status, "")
            SetupUserActivity.start(this, Prefs.getMyPhone(), name, status, "")
            // Closing this screen keeps Back on the next one from returning here.
            finish()
        }
        // Checked only when savedInstanceState is null, so a rotation does not offer the dialog
        // again.
        if (savedInstanceState == null && BackupManager.hasBackup()) offerRestore()
    }

    private fun offerRestore() {
        AlertDialog.Builder(this)
            .setMessage(R.string.restore_backup_question)
            .setNegativeButton(R.string.backup_skip, null)
            .setPositiveButton(R.string.backup_restore) { _, _ ->
                val result = try {
                    // Only InvalidBackupException is caught, and it is reported as a backup of
                    // another account.
                    BackupManager().restoreFromBackup(true)
                    R.string.backup_restored
                } catch (e: InvalidBackupException) {
                    R.string.backup_other_account
                }
                Toast.makeText(this, result, Toast.LENGTH_LONG).show()
            }
            .show()
    }
}
