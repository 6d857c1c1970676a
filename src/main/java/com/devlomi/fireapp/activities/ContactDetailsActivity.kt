/*
 * Shows the numbers of a contact shared in a message, read from the "contact" extra. The adapter
 * reports taps and long presses back through the listener interface, and both handlers look the
 * number up by position in the same itemsValue list the adapter was built from.
 */
package com.devlomi.fireapp.activities

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapters.ContactDetailsAdapter
import com.devlomi.fireapp.model.realms.RealmItemGroup
import com.two3four.R

/**
 * A shared contact's numbers. Extra "contact" (the message's RealmItemGroup: the contact's name
 * as its group id, the numbers as its items). A tap on a number opens the dialer with it; a long
 * press copies it.
 */
class ContactDetailsActivity : AppCompatActivity(), ContactDetailsAdapter.ContactClickListener {
    private lateinit var contact: RealmItemGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra finishes the screen and returns before setContentView, so `contact` is
        // never set on that path and nothing else may read it.
        val group = intent.getParcelableExtra<RealmItemGroup>("contact")
        if (group == null) {
            finish()
            return
        }
        contact = group
        setContentView(R.layout.activity_contact_details)
        title = contact.groupIdValue
        val adapter = ContactDetailsAdapter(contact.itemsValue)
        adapter.setListener(this)
        val recyclerView = findViewById<RecyclerView>(R.id.rv_contact_details)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    override fun onItemClick(v: View, position: Int) {
        // The adapter's position indexes itemsValue, the list it was given, so the list must not
        // change while the screen is shown.
        val number = contact.itemsValue[position].value
        // Uri.encode escapes characters such as '+' or '#' that would otherwise break the tel:
        // URI. ACTION_DIAL only fills in the dialer and does not place the call.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number))))
    }

    override fun onItemLongClick(v: View, position: Int) {
        val number = contact.itemsValue[position].value
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip's label is the contact's name, and its text is the number alone.
        clipboard.setPrimaryClip(ClipData.newPlainText(contact.groupIdValue, number))
    }
}
