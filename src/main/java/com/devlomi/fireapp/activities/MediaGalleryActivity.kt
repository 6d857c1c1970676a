/*
 * Shows a chat's media in a three-column grid and runs a contextual ActionMode for deletion. The
 * public selection methods are meant to be called from outside the class with this activity, which
 * is handed to the GalleryAdapter. selectedCount and actionMode hold the selection state. Every
 * way the mode can end goes through onDestroyActionMode, which resets the count and the adapter's
 * selection.
 */
package com.devlomi.fireapp.activities

import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.GalleryAdapter
import app.base.BaseActivity
import app.transfer.MessageDatabase
import chat.group.ui.GridSpacingItemDecoration
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

/**
 * A chat's images and videos in a grid (extra "uid": the chat's user or group). A long press
 * starts selection, and the selected items can be deleted with their files; a tap opens the item
 * full screen.
 */
class MediaGalleryActivity : BaseActivity() {
    private lateinit var chatUser: User
    private lateinit var adapter: GalleryAdapter
    private var actionMode: ActionMode? = null
    private var selectedCount = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An unknown uid finishes the screen before the layout is set, which leaves the lateinit
        // fields unset.
        val found = MessageDatabase.getInstance().getUser(intent.getStringExtra("uid"))
        if (found == null) {
            finish()
            return
        }
        chatUser = found
        title = found.properUserName
        setContentView(R.layout.activity_media_gallery)
        val recyclerView = findViewById<RecyclerView>(R.id.rv_gallery)
        recyclerView.layoutManager = GridLayoutManager(this, 3)
        // Spacing is 4 dp converted to pixels (at density 2.0, 4 * 2.0 = 8 px). The first argument
        // matches the grid's span count of 3.
        recyclerView.addItemDecoration(GridSpacingItemDecoration(3, (4 * resources.displayMetrics.density).toInt(), true))
        adapter = GalleryAdapter(this, MessageDatabase.getInstance().getImportantMessages(found.uid))
        recyclerView.adapter = adapter
    }

    fun getChatUser(): User = chatUser

    fun isInSelectionMode(): Boolean = actionMode != null

    fun enterSelectionMode() {
        // Only one mode is started; later calls just update the title.
        if (actionMode == null) actionMode = startActionMode(selectionCallback)
        // The title shows the last count given to updateSelectedCount, or 0 after a reset.
        actionMode?.title = selectedCount.toString()
    }

    fun exitSelectionMode() {
        actionMode?.finish()
    }

    fun updateSelectedCount(count: Int) {
        selectedCount = count
        actionMode?.title = count.toString()
    }

    private val selectionCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater.inflate(R.menu.menu_gallery_selection, menu)
            return true
        }

        // Returning false tells the framework the menu was not changed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == R.id.menu_item_delete_media) {
                // The grid's list follows the store, so it only has to be redrawn.
                adapter.deleteSelected(true)
                adapter.notifyDataSetChanged()
                // Finishing the mode calls onDestroyActionMode, which clears the selection.
                mode.finish()
            }
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Clearing actionMode makes isInSelectionMode false and lets the next
            // enterSelectionMode start a new mode.
            actionMode = null
            selectedCount = 0
            adapter.clearSelection()
        }
    }
}
