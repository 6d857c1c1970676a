/*
 * Lists the signed-in user's statuses. The `selected` list is shared with the adapter and holds
 * the selection state. While it is non-empty, a tap toggles a status instead of opening it.
 * Deletion sends a copy of the selection to StatusRepository and clears it only on success.
 * Subscriptions sit in `disposables`, cleared in onDestroy.
 */
package com.devlomi.fireapp.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.MyStatusAdapter
import app.firebase.FireManager
import app.firebase.StatusRepository
import app.transfer.MessageDatabase
import com.devlomi.fireapp.model.realms.Status
import com.devlomi.hidely.hidelyviews.HidelyImageView
import com.two3four.R
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * My statuses of the last 24 hours with their seen counts. A tap opens a status (with who saw
 * it); a long press starts selecting, and the selected statuses can be deleted. A text status is
 * posted from here too.
 */
class MyStatusActivity : AppCompatActivity(), MyStatusAdapter.MyStatusClickListener {
    private val selected = ArrayList<Status>()
    private val disposables = CompositeDisposable()
    private lateinit var adapter: MyStatusAdapter
    private lateinit var deleteButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_status)
        deleteButton = findViewById(R.id.btn_delete)
        // With no status record for the user the screen goes straight to the text-status composer
        // and closes itself, leaving `adapter` unset.
        val mine = MessageDatabase.getInstance().getUserStatusesById(FireManager.uid)?.filteredStatuses
        if (mine == null) {
            startActivity(Intent(this, TextStatusActivity::class.java))
            finish()
            return
        }
        // The adapter gets the `selected` list itself, so it can draw selection from the same data
        // that toggle() changes.
        adapter = MyStatusAdapter(mine, selected, this)
        adapter.setOnStatusClickListener(this)
        findViewById<RecyclerView>(R.id.rv_my_statuses).apply {
            layoutManager = LinearLayoutManager(this@MyStatusActivity)
            adapter = this@MyStatusActivity.adapter
        }
        deleteButton.setOnClickListener { deleteSelected() }
        findViewById<View>(R.id.btn_add_text_status).setOnClickListener {
            startActivity(Intent(this, TextStatusActivity::class.java))
        }
    }

    override fun onDestroy() {
        // clear() disposes a pending deletion, so its callbacks never touch the views after
        // destroy.
        disposables.clear()
        super.onDestroy()
    }

    override fun onStatusClick(view: View, selectedImage: HidelyImageView, status: Status) {
        if (selected.isNotEmpty()) {
            toggle(selectedImage, status)
            return
        }
        // ViewStatusActivity finds the status by the owner's uid and the "extra-status-id" key.
        startActivity(
            Intent(this, ViewStatusActivity::class.java)
                .putExtra("uid", FireManager.uid)
                .putExtra("extra-status-id", status.statusId)
        )
    }

    override fun onStatusLongClick(view: View, selectedImage: HidelyImageView, status: Status) {
        toggle(selectedImage, status)
    }

    private fun toggle(selectedImage: HidelyImageView, status: Status) {
        // contains and remove rely on Status equality to find the same status again.
        if (selected.contains(status)) {
            selected.remove(status)
            selectedImage.hide()
        } else {
            selected.add(status)
            selectedImage.show()
        }
        adapter.notifyDataSetChanged()
        // The delete button is visible only while at least one status is selected.
        deleteButton.visibility = if (selected.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun deleteSelected() {
        // The copy fixes what is sent, so toggles made while the request is pending do not change
        // it.
        val toDelete = ArrayList(selected)
        disposables.add(
            StatusRepository().deleteStatuses(toDelete)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    selected.clear()
                    deleteButton.visibility = View.GONE
                    adapter.notifyDataSetChanged()
                }, {
                    // On failure the selection is kept, so the user can try deleting again.
                    Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show()
                })
        )
    }
}
