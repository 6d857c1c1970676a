package app.chat.holders

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import app.chat.base.StatusMessageViewHolder
import listeners.ContactActionListener
import listeners.ContactViewBinder
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

/**
 * ViewHolder for contact messages
 */
class ContactMessageViewHolder(
    context: Context,
    itemView: View
) : StatusMessageViewHolder(context, itemView), ContactViewBinder {

    private val nameText: TextView = itemView.findViewById(R.id.tv_contact_name)
    private val messageButton: Button = itemView.findViewById(R.id.btn_message_contact)

    private var contactListener: ContactActionListener? = null

    override fun bind(message: Message, user: User) {
        super.bind(message, user)

        // Set contact name
        nameText.text = message.content

        // Set message button click listener
        messageButton?.setOnClickListener {
            // The shown name comes from message.content, but the action receives message.sender.
            // The listener is read at click time, so a click with no listener does nothing.
            contactListener?.onMessageContact(message.sender)
        }
    }

    /**
     * Can be set before or after bind, because the click handler looks up the listener only when
     * clicked.
     */
    override fun setContactListener(listener: ContactActionListener) {
        this.contactListener = listener
    }

    fun getContactListener(): ContactActionListener? = contactListener
}
