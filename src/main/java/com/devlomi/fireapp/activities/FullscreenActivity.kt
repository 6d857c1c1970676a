package com.devlomi.fireapp.activities

import android.os.Bundle
import androidx.viewpager.widget.ViewPager
import app.adapters.MediaPagerAdapter
import app.base.BaseActivity
import app.transfer.MessageDatabase
import com.two3four.R
import listeners.VideoControlsListener

/**
 * A chat's images and videos full screen (extras "uid": the chat, "messageId": the page to open
 * at), one page each, oldest first; the action bar hides and shows with a video's controls.
 */
class FullscreenActivity : BaseActivity(), VideoControlsListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen)
        val messageId = intent.getStringExtra("messageId")
        // A copy, so a message arriving while the pager is open does not change its pages.
        val messages = ArrayList(MessageDatabase.getInstance().getImportantMessages(intent.getStringExtra("uid")))
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        viewPager.adapter = MediaPagerAdapter(supportFragmentManager, this, messages, 0)
        // indexOfFirst gives -1 when no message has that id (or no id was passed). coerceAtLeast
        // turns that into the first page.
        viewPager.currentItem = messages.indexOfFirst { it.messageId == messageId }.coerceAtLeast(0)
    }

    override fun onHideControls() {
        supportActionBar?.hide()
    }

    override fun onShowControls() {
        supportActionBar?.show()
    }
}
