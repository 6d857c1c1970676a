/*
 * Lists the contacts for a new call. Each row's call button passes the user and a video flag to
 * one CallStarter. That CallStarter is built with the fireManager and disposables inherited from
 * BaseActivity.
 */
package com.devlomi.fireapp.activities

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.NewCallAdapter
import app.base.BaseActivity
import app.transfer.MessageDatabase
import app.transfer.CallStarter
import com.two3four.R

/**
 * The new-call screen: the contacts, each with a voice and a video call button.
 */
class NewCallActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_call)
        setTitle(R.string.new_call)
        val callStarter = CallStarter(this, fireManager, disposables)
        val adapter = NewCallAdapter(MessageDatabase.getInstance().contactsList, true, this)
        // isVideo picks a video or a voice call, and only the user's uid is passed on.
        adapter.setOnCallClickListener { _, user, isVideo -> callStarter.startCall(isVideo, user.uid) }
        findViewById<RecyclerView>(R.id.rv_new_call).apply {
            layoutManager = LinearLayoutManager(this@NewCallActivity)
            this.adapter = adapter
        }
    }
}
