/*
 * Builds a ViewPager of three tab fragments, names the tabs and asks the view model to check the
 * app version. MainViewModel links this activity to its tabs: the activity pushes search text and
 * activity results into it, and on each resume it also passes the local contacts list. The options
 * menu holds a SearchView that posts every text change, plus items that open settings, a new chat,
 * or NewGroupActivity in group or broadcast mode. As ActionModeHost, it starts an action mode for
 * code that cannot start one itself.
 */
package com.devlomi.fireapp.activities.main

import android.content.Intent
import android.os.Bundle
import app.base.BaseActivity
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import com.devlomi.fireapp.activities.settings.SettingsActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import app.adapters.MainPagerAdapter
import app.main.MainViewModel
import app.transfer.MessageDatabase
import com.devlomi.fireapp.activities.NewChatActivity
import com.devlomi.fireapp.activities.NewGroupActivity
import com.google.android.material.tabs.TabLayout
import com.two3four.R
import w4.ActionModeHost

/**
 * The home screen: the chats, the statuses and the call log in three tabs, and a search that
 * filters them.
 */
class MainActivity : BaseActivity(), ActionModeHost {
    /**
     * Lazy, so the provider is only queried once the activity exists; ViewModelProvider returns
     * the same instance across configuration changes.
     */
    private val viewModel: MainViewModel by lazy { ViewModelProvider(this).get(MainViewModel::class.java) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible tab's fragment reaches
        // RESUMED; the others stop at STARTED.
        viewPager.adapter = MainPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
        tabLayout.setupWithViewPager(viewPager)
        val titles = intArrayOf(R.string.chats, R.string.status, R.string.calls)
        // setupWithViewPager creates the tabs from the adapter, so titles can only be set after
        // it; a null tab, when the adapter has fewer pages, is skipped.
        for (i in titles.indices) tabLayout.getTabAt(i)?.setText(titles[i])
        viewModel.checkVersion()
    }

    /**
     * Each time the home screen shows, the contacts' statuses are fetched (at most once in 15
     * seconds).
     */
    override fun onResume() {
        super.onResume()
        // Called on every resume, so returning from another screen fetches again.
        viewModel.fetchStatuses(MessageDatabase.getInstance().contactsList)
    }

    /**
     * Results of screens that the tabs started (camera, gallery picker) go to the tabs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded, whatever its request code.
        viewModel.postActivityResult(requestCode, resultCode, data)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        val searchView = menu.findItem(R.id.menu_item_search).actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves the submit to the SearchView's default handling; filtering
            // already happens on each keystroke.
            override fun onQueryTextSubmit(query: String): Boolean = false

            override fun onQueryTextChange(newText: String): Boolean {
                viewModel.postSearchQuery(newText)
                // true marks the change as handled.
                return true
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_item_settings -> startActivity(Intent(this, SettingsActivity::class.java))
            R.id.menu_item_new_chat -> startActivity(Intent(this, NewChatActivity::class.java))
            // Groups and broadcasts share one screen; "isBroadcast" is true only for the broadcast
            // item.
            R.id.menu_item_new_group, R.id.menu_item_new_broadcast -> startActivity(
                Intent(this, NewGroupActivity::class.java)
                    .putExtra("isBroadcast", item.itemId == R.id.menu_item_new_broadcast)
            )
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun startActionModeFor(callback: ActionMode.Callback) {
        // Uses the platform action mode, android.view.ActionMode, of this activity.
        startActionMode(callback)
    }
}
