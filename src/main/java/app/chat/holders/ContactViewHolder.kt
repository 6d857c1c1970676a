/*
 * Binds a shared-contact chat row: the base holder binds the common parts, then the row shows a
 * name and wires two buttons to whatever ContactActionListener was last set. The listener has a
 * private setter and is changed only through setContactListener from the ContactViewBinder
 * interface. Taps made while it is null do nothing.
 */
package app.chat.holders

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import app.chat.base.GroupMessageViewHolder
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R
import listeners.ContactActionListener
import listeners.ContactViewBinder

/**
 * Row for a shared contact. The name comes from message.content. Both buttons pass message.sender
 * to contactListener.
 */
class ContactViewHolder(context: Context, itemView: View) :
    GroupMessageViewHolder(context, itemView),
    ContactViewBinder {

    private val contactInfoLayout: RelativeLayout = itemView.findViewById(R.id.relative_contact_info)
    private val nameView: TextView = itemView.findViewById(R.id.tv_contact_name)
    private val messageButton: Button = itemView.findViewById(R.id.btn_message_contact)
    private val addButton: Button = itemView.findViewById(R.id.btn_add_contact)

    var contactListener: ContactActionListener? = null
        private set

    private fun onMessageClick(message: Message, v: View) {

        contactListener?.onMessageContact(message.sender)
    }

    private fun onAddClick(message: Message, v: View) {
        contactListener?.onAddContact(message.sender)
    }

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        nameView.text = message.content

        // The click lambdas capture this bind's message. Rebinding a recycled row replaces them,
        // so taps act on the message now shown.
        messageButton.setOnClickListener { view -> onMessageClick(message, view) }
        addButton.setOnClickListener { view -> onAddClick(message, view) }

    }

    override fun setContactListener(contactListener: ContactActionListener?) {
        this.contactListener = contactListener
    }
}
