package com.devlomi.fireapp.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ContactPickerAdapter
import app.contacts.ContactGroup
import app.transfer.ContactUtils
import com.two3four.R
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

/**
 * Lets the user tick which numbers of the chosen contacts to send. Extra "contactList" (the
 * contacts as ContactGroups) in; on done, RESULT_OK with "contactList" holding each contact with
 * only its ticked numbers (contacts with none ticked are left out).
 */
class SelectContactNumbersActivity : AppCompatActivity() {
    private lateinit var adapter: ContactPickerAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_contact_numbers)
        // A missing extra gives an empty list, and the screen still opens.
        val groups: List<ContactGroup> = intent.getParcelableArrayListExtra("contactList") ?: arrayListOf()
        adapter = ContactPickerAdapter(groups)
        val recyclerView = findViewById<RecyclerView>(R.id.rv_contact_numbers)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // Every contact is expanded, so all of its numbers can be ticked without opening it first.
        adapter.expandAllGroups()

        findViewById<View>(R.id.fab_send_contacts).setOnClickListener {
            @Suppress("UNCHECKED_CAST")
            val selected = ContactUtils.groupsToContacts(adapter.groups as List<ExpandableGroup<*>>)
            // putParcelableArrayListExtra takes an ArrayList, so the result is copied into one.
            setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra("contactList", ArrayList(selected)))
            finish()
        }
    }
}
