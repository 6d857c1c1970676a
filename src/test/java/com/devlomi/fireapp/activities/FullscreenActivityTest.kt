/*
 * Drives FullscreenActivity over the chat from GalleryTestData, whose media are img1, img2 and the
 * 65 s video vid1. The first test taps the image row in ChatActivity and checks that the started
 * intent names img2. It then opens the screen there and pages to the video to check its total time
 * and the play and pause toggle. The others check that the current time moves again after a pause
 * and resume, and that a recreated activity still shows the video's total.
 */
package com.devlomi.fireapp.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.viewpager.widget.ViewPager
import com.devlomi.fireapp.activities.main.messaging.ChatActivity
import com.two3four.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import video.view.VideoFragment

@RunWith(RobolectricTestRunner::class)
class FullscreenActivityTest {

    /**
     * Rebuilds the chat and its files before each test, so one test's state can't reach the next.
     */
    @Before
    fun chat() = GalleryTestData.chatWithMedia()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Opens the screen with the same extras ChatActivity sends, uid and messageId. Idling the main
     * looper builds the pager's pages before the test looks at them.
     */
    private fun openAt(messageId: String): ActivityController<FullscreenActivity> {
        val intent = Intent().setClassName("com.two3four", FullscreenActivity::class.java.name)
            .putExtra("uid", "g_alice").putExtra("messageId", messageId)
        return Robolectric.buildActivity(FullscreenActivity::class.java, intent).setup().also { idle() }
    }

    /**
     * Exactly one VideoFragment must exist, and single() fails otherwise.
     */
    private fun videoPage(screen: FullscreenActivity) =
        screen.supportFragmentManager.fragments.filterIsInstance<VideoFragment>().single().requireView()

    @Test
    fun tappingTheSecondImageOpensItAndPagingShowsTheVideoWithItsDurationAndControls() {
        val chat = Robolectric.buildActivity(ChatActivity::class.java,
            Intent().setClassName("com.two3four", ChatActivity::class.java.name).putExtra("uid", "g_alice")).setup().get()
        val rows = chat.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rv_messages)
        idle()
        // Tall enough for every row (the video row is as tall as an image row).
        rows.measure(0, 0)
        rows.layout(0, 0, 1080, 4000)
        (0 until rows.adapter!!.itemCount).mapNotNull { rows.findViewHolderForAdapterPosition(it) }
            .first { it is app.chat.holders.ImageMessageViewHolder }.itemView.performClick()
        // Robolectric only records the started intent, so openAt launches the screen separately
        // with the message id the intent carried.
        val started = shadowOf(chat).nextStartedActivity
        assertEquals(FullscreenActivity::class.java.name, started.component!!.className)
        assertEquals("img2", started.getStringExtra("messageId"))

        val screen = openAt("img2").get()
        val pager = screen.findViewById<ViewPager>(R.id.view_pager)
        // Pages follow message time, img1 then img2 then vid1, so img2 opens at index 1 and the
        // video is at index 2.
        assertEquals(1, pager.currentItem)
        pager.currentItem = 2
        idle()

        val page = videoPage(screen)
        // A mediaDuration of 65 000 ms shows as 01:05.
        assertEquals("01:05", page.findViewById<TextView>(R.id.tv_seekbar_total).text.toString())
        page.findViewById<View>(R.id.btn_play_video).performClick()
        assertTrue(page.findViewById<VideoView>(R.id.video_view).isPlaying)
        // While the video plays the thumbnail over it is hidden, and a second tap pauses it.
        assertEquals(View.GONE, page.findViewById<View>(R.id.image_thumb).visibility)
        page.findViewById<View>(R.id.btn_play_video).performClick()
        assertFalse(page.findViewById<VideoView>(R.id.video_view).isPlaying)
    }

    @Test
    fun playAfterTheScreenWasPausedMovesTheTimeOnAgain() {
        val controller = openAt("vid1")
        val page = videoPage(controller.get())
        val play = page.findViewById<View>(R.id.btn_play_video)
        play.performClick()
        // A pause and resume between the two taps is the case under test. The second tap must
        // restart whatever updates the current time.
        controller.pause().resume()
        play.performClick()
        page.findViewById<VideoView>(R.id.video_view).seekTo(5_000)
        // Idles 300 ms of looper time so the update can run after the seek to 5 000 ms, which
        // shows as 00:05.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals("00:05", page.findViewById<TextView>(R.id.tv_seekbar_current).text.toString())
    }

    @Test
    fun aRecreatedVideoPageFindsItsMessageAgain() {
        val controller = openAt("vid1")
        // recreate() rebuilds the activity and its fragments from saved state. The video page must
        // still find vid1 and show 01:05.
        controller.recreate()
        idle()
        assertEquals("01:05", videoPage(controller.get()).findViewById<TextView>(R.id.tv_seekbar_total).text.toString())
    }
}
