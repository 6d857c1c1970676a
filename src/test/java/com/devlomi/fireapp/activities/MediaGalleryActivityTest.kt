/*
 * Checks the media gallery of the chat "g_alice". Before each test, GalleryTestData.chatWithMedia
 * seeds that chat with media whose files are listed in GalleryTestData.files. open() starts the
 * gallery with an explicit intent that carries the "uid" extra, then idles the main looper so that
 * posted loading work has finished before any view is read. One test follows the chat menu to the
 * gallery and checks the grid. The other long-presses a cell to select it and deletes it through
 * the gallery's action mode.
 */
package com.devlomi.fireapp.activities

import android.content.Intent
import android.os.Looper
import android.view.ActionMode
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.devlomi.fireapp.activities.main.messaging.ChatActivity
import com.two3four.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaGalleryActivityTest {

    @Before
    fun chat() = GalleryTestData.chatWithMedia()

    private fun open(): MediaGalleryActivity {
        // The component and "uid" extra match what the chat menu is checked to send in the first
        // test.
        val intent = Intent().setClassName("com.two3four", MediaGalleryActivity::class.java.name).putExtra("uid", "g_alice")
        return Robolectric.buildActivity(MediaGalleryActivity::class.java, intent).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun theChatMenuOpensTheGalleryOfTwoImagesAndAVideo() {
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent().setClassName("com.two3four", ChatActivity::class.java.name).putExtra("uid", "g_alice")).setup().get()
        shadowOf(chat).clickMenuItem(R.id.menu_item_media)
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(MediaGalleryActivity::class.java.name, started.component!!.className)
        assertEquals("g_alice", started.getStringExtra("uid"))

        // Three cells are expected: two images and, at position 2, the video, whose length is
        // shown as "01:05".
        val grid = open().findViewById<RecyclerView>(R.id.rv_gallery)
        assertEquals(3, grid.adapter!!.itemCount)
        val videoCell = grid.findViewHolderForAdapterPosition(2)!!.itemView
        assertEquals("01:05", videoCell.findViewById<TextView>(R.id.tv_video_length).text.toString())
    }

    @Test
    fun deletingASelectedItemRemovesItAndItsFile() {
        val gallery = open()
        val grid = gallery.findViewById<RecyclerView>(R.id.rv_gallery)
        grid.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()

        // actionMode is read by reflection with access turned on, because the test needs the live
        // mode to read its title and run its menu.
        val mode = MediaGalleryActivity::class.java.getDeclaredField("actionMode")
            .apply { isAccessible = true }.get(gallery) as ActionMode
        // The title counts the selected items: one long press gives "1".
        assertEquals("1", mode.title.toString())
        mode.menu.performIdentifierAction(R.id.menu_item_delete_media, 0)
        // Deletion finishes through posted main-looper work, so the looper is idled before the
        // grid and files are checked.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(gallery.isInSelectionMode())
        assertEquals(2, grid.adapter!!.itemCount)
        // Only the file of the deleted first item is gone; the other two remain on disk.
        assertFalse(GalleryTestData.files[0].exists())
        assertEquals(2, GalleryTestData.files.count { it.exists() })
    }
}
