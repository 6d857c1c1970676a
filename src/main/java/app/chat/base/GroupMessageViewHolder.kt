/*
 * Adds a sender label to group chat rows. After the base binding, it shows the label when the chat
 * user is a group and the layout has the label view. The label gets the sender's user name from
 * the group's members, or the raw fromId when no member matches.
 */
package app.chat.base

import android.content.Context
import android.view.View
import android.widget.TextView
import app.transfer.ContactUtils
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

open class GroupMessageViewHolder(context: Context, itemView: View) : MessageViewHolder(context, itemView) {

    private var usernameGroupView: TextView? = itemView.findViewById(R.id.tv_username_group)

    override fun bind(message: Message, user: User) {
        super.bind(message, user)

        if (user.isGroupBool && usernameGroupView != null) {
            usernameGroupView?.visibility = View.VISIBLE

            // For a non-group chat, this block never runs, so the label keeps the visibility the
            // layout or a previous bind gave it.
            val contactUser = ContactUtils.findUserById(message.fromId, user.group.users)

            if (contactUser != null) {
                //if contact user is available, fetch user name
                contactUser.userName?.let { usernameGroupView?.text = it }
            } else {
                //if not available, fetch sender name
                usernameGroupView?.text = message.fromId
            }

        }
    }
}
