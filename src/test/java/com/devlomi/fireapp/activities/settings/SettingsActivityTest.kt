/*
 * Drives the settings screens under Robolectric: each test launches SettingsActivity, finds the
 * fragment in its settings container and clicks preferences or buttons. After every step it runs
 * the paused main looper, so posted fragment transactions and callbacks take effect before the
 * assertions. Preferences and the message database are wiped before each test, so stored choices
 * such as the auto-download set start empty, and only a second launch within the same test sees
 * them. The tone test first registers the Tones provider for the media authority, so the ringtone
 * lookups made by the notification page read its single row.
 */
package com.devlomi.fireapp.activities.settings

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.media.RingtoneManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import app.crypto.MessageCryptoTest
import app.transfer.MessageDatabase
import app.transfer.Prefs
import com.devlomi.fireapp.activities.main.MainActivity
import com.two3four.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /** The media store, holding one notification tone. */
    class Tones : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the URI, selection and sort, and returns one row whose cells follow the
         * requested columns: DATA gets a file path, DURATION gets 1200, TITLE gets "Chime" and any
         * other column gets 7. With no projection the columns default to _ID and TITLE, which
         * gives the row [7, "Chime"]. The 7 and the 1200 line up with the picked URI ending in /7
         * and with the media info registered in the tone test.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            val columns = projection ?: arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE)
            val row = columns.map {
                when (it) {
                    MediaStore.Audio.Media.DATA -> "/system/media/audio/notifications/Chime.ogg"
                    MediaStore.Audio.Media.DURATION -> 1200
                    MediaStore.Audio.Media.TITLE -> "Chime"
                    else -> 7
                }
            }
            return MatrixCursor(columns).apply { addRow(row) }
        }
        override fun getType(uri: Uri): String? = null
        /**
         * Writes are not supported: insert returns null, and delete and update report zero rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun clean() {
        // Runs before every test so no chats, stored preferences or chosen tones carry over from
        // an earlier test; commit() writes synchronously, so the cleared state is in place before
        // launch.
        MessageDatabase.getInstance().deleteAll()
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit()
    }

    /**
     * Runs every task queued on the main looper, which Robolectric does not run on its own here.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun launch(): SettingsActivity {
        // setup() takes the activity through create, start and resume; the idle afterwards lets
        // the settings fragment's transaction finish so shown() can find it.
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Throws if nothing is attached to the settings container yet.
     */
    private fun shown(activity: SettingsActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.settings_container)!!

    /** Opens the entry with this key on the settings list and returns the page it shows. */
    private fun open(activity: SettingsActivity, key: String): Fragment {
        val list = shown(activity) as PreferenceFragmentCompat
        // Sends the click the way the preference list itself would, so the fragment's own handling
        // picks the page to show; a missing key makes the !! throw.
        list.onPreferenceTreeClick(list.findPreference<Preference>(key)!!)
        idle()
        return shown(activity)
    }

    @Test
    fun homeMenuOpensSettingsListingItsEntries() {
        MessageCryptoTest.signIn("me")
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric records the intent started by the menu item but does not start it, so the
        // settings screen is launched separately below.
        shadowOf(home).clickMenuItem(R.id.menu_item_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        val screen = (shown(launch()) as PreferenceFragmentCompat).preferenceScreen
        // Titles are read in screen order, so the expected list also fixes the order of the
        // entries.
        val titles = (0 until screen.preferenceCount).map { screen.getPreference(it).title.toString() }
        assertEquals(listOf("Notifications", "Media auto-download", "App lock", "Lock after (minutes)", "Back up chats", "Privacy policy", "About"), titles)

        // The backup has to exist right after the click, because the check follows with no idle.
        screen.findPreference<Preference>("backup")!!.performClick()
        assertTrue(app.transfer.BackupManager.hasBackup())
    }

    @Test
    fun autoDownloadSummaryNamesTheChosenTypes() {
        val media = (shown(launch()) as PreferenceFragmentCompat).findPreference<SettingsMultiSelectPreference>("media_auto_download")!!
        assertEquals("No media", media.summary)

        // Setting the values stores them and refreshes the summary; "0" and "2" come out as the
        // photo and video labels joined by " , ".
        media.values = setOf("0", "2")
        assertEquals("Photos , Videos", media.summary)

        // A new screen reads the stored choice back.
        val again = (shown(launch()) as PreferenceFragmentCompat).findPreference<SettingsMultiSelectPreference>("media_auto_download")!!
        assertEquals(setOf("0", "2"), again.values)
        assertEquals("Photos , Videos", again.summary)
    }

    @Test
    fun chosenToneIsStoredAndShownByTitle() {
        Robolectric.buildContentProvider(Tones::class.java).create(ProviderInfo().apply { authority = MediaStore.AUTHORITY })
        val activity = launch()
        val fragment = open(activity, "notifications") as NotificationPreferenceFragment
        val tone = fragment.findPreference<Preference>("notifications_new_message_ringtone")!!

        // With no tone chosen the summary says so instead of "null".
        SettingsActivity.bindPreferenceSummaryToValue(tone)
        assertEquals("Silent", tone.summary)

        val picked = Uri.parse("content://media/internal/audio/media/7")
        // Without registered media info the player shadow rejects this data source; the 1200 ms
        // matches the provider's DURATION.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, picked), ShadowMediaPlayer.MediaInfo(1200, 0))
        // Delivers the picker's result straight to the fragment with request code 485 and
        // RESULT_OK; the stored value is the URI string, and the summary is the provider's TITLE
        // for that row.
        fragment.onActivityResult(485, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked))
        assertEquals(picked.toString(), Prefs.getRingtone())
        assertEquals("Chime", tone.summary)
    }

    @Test
    fun privacyPolicyPageLoadsItsLinkFitToScreen() {
        val page = open(launch(), "privacy_policy")
        val web = page.requireView().findViewById<WebView>(R.id.tv_privacy_policy)
        // The web view must have loaded exactly the URL held in the privacy_policy_link string.
        assertEquals(page.getString(R.string.privacy_policy_link), shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.loadWithOverviewMode && web.settings.useWideViewPort)
    }

    @Test
    fun aboutButtonsStartMailAndBrowser() {
        val activity = launch()
        val page = open(activity, "about").requireView()

        page.findViewById<android.view.View>(R.id.email_btn).performClick()
        // nextStartedActivity removes the intent it returns, so each later read sees the start
        // made by the next click.
        val mail = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:" + activity.getString(R.string.support_email), mail.dataString)

        page.findViewById<android.view.View>(R.id.website_btn).performClick()
        // For the website only the data is checked, not the action.
        assertEquals(activity.getString(R.string.website), shadowOf(activity).nextStartedActivity.dataString)

        page.findViewById<android.view.View>(R.id.twitter_btn).performClick()
        val twitter = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, twitter.action)
        assertEquals(activity.getString(R.string.twitter_url), twitter.dataString)
    }
}
