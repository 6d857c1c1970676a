/*
 * Builds the notification settings screen from an XML preference resource and routes the
 * new-message ringtone preference by platform level. Below Android O a tap launches the system
 * ringtone picker, whose result is checked and then saved through Prefs. On O and later it opens
 * the system settings for a notification channel instead. openRingtonePicker and onActivityResult
 * are tied together by request code 485. A battery preference opens a dialog whose checkbox state
 * is written to Prefs.
 */
package com.devlomi.fireapp.activities.settings

import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.provider.Settings.System.DEFAULT_NOTIFICATION_URI
import android.view.MenuItem
import android.view.View
import androidx.annotation.RequiresApi
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.two3four.R
import dialogs.BatteryDialog
import app.transfer.MediaPathResolver
import app.transfer.Prefs
import app.transfer.VersionUtils

class NotificationPreferenceFragment : PreferenceFragmentCompat() {

    private var ringtonePreference: Preference? = null

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_notification)
        setHasOptionsMenu(true)

        ringtonePreference = findPreference("notifications_new_message_ringtone")
        // The preference is looked up a second time for binding, and the non-null assertion throws
        // if the XML lacks this key.
        SettingsActivity.bindPreferenceSummaryToValue(findPreference("notifications_new_message_ringtone")!!)

        findPreference<Preference?>("ignore_battery")?.setOnPreferenceClickListener {
            val dialog = BatteryDialog(context, R.style.AlertDialogTheme)
            dialog.setListener(object : BatteryDialog.Listener {
                override fun onOpenSettings() {
                    try {
                        val i = Intent()
                        i.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                        startActivity(i)
                    } catch (e: Exception) {
                    }
                }

                override fun onCheckChanged(isChecked: Boolean) {
                    Prefs.setIgnoreBattery(isChecked)
                }

                override fun onCancelClicked(isChecked: Boolean) {
                    Prefs.setIgnoreBattery(isChecked)
                }
            })
            dialog.show()
            // Returning false leaves the click unconsumed, so the default preference handling
            // still runs after the dialog is shown.
            false
        }

        // The ringtone summary written by the binding above is cleared again whenever VersionUtils
        // asks for it.
        if (VersionUtils.shouldClearRingtoneSummary()) {
            ringtonePreference?.summary = null
        }
    }

    /**
     * Emptied in onDestroyView so that stored views do not outlive the fragment's view.
     */
    var viewCache: MutableMap<Int, View> = LinkedHashMap()

    fun clearViewCache() {
        viewCache.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only results tagged 485 that carry data are handled here, and all other results go to
        // the superclass.
        if (requestCode == 485 && data != null) {
            val uri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The pick is saved only if the URI is non-null and MediaPathResolver returns a
            // non-null first entry for it. The change listener fires before Prefs is written, so
            // the bound summary updates first.
            if (uri != null && MediaPathResolver.getAudioInfo(context, uri)[0] != null) {
                ringtonePreference?.callChangeListener(uri.toString())
                Prefs.setRingtone(uri.toString())
            }

        } else
            super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home button is consumed here with no action.
        if (item.itemId == android.R.id.home) {
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        if (preference.key == "notifications_new_message_ringtone") {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                openRingtonePicker()
            } else openChannelSettings()
            // Returning true marks the click handled, so the superclass never sees this key.
            return true
        }
        return super.onPreferenceTreeClick(preference)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun openChannelSettings() {
        val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().packageName)
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, "Messages_Notifications_ID")
        startActivity(intent)
    }

    private fun openRingtonePicker() {
        // A null or empty stored value becomes a null existing URI, so the picker opens with
        // nothing preselected.
        val currentRingtoneUri = Prefs.getRingtone().toString()

        val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
            putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
            putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
            putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, DEFAULT_NOTIFICATION_URI)
            putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                    if (currentRingtoneUri.isNullOrEmpty()) null else Uri.parse(currentRingtoneUri))
        }

        // The request code must match the 485 checked in onActivityResult, or the picked ringtone
        // is never saved.
        startActivityForResult(intent, 485)
    }

    companion object

}
