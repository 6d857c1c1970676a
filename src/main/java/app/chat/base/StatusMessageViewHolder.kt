/*
 * Adds a status icon to the base row: after the base binding, the status image gets the drawable
 * that MessageStatus.getStatusDrawableRes returns for the message's status.
 */
package app.chat.base

import android.content.Context
import android.view.View
import android.widget.ImageView
import app.transfer.MessageStatus
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

open class StatusMessageViewHolder(context: Context, itemView: View) : MessageViewHolder(context, itemView) {

    private var statImageView: ImageView? = itemView.findViewById(R.id.message_stat_img)

    override fun bind(message: Message, user: User) {
        super.bind(message, user)

        // Nothing is set when the layout has no status image.
        statImageView?.setImageResource(MessageStatus.getStatusDrawableRes(message.messageStatus))
    }

}
