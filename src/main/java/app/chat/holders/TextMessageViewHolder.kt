/*
 * Shows a text-message row. The base group holder binds the shared parts first. The message
 * content is then set on an emoji-capable text view, replacing any text from an earlier bound
 * message.
 */
package app.chat.holders

import android.content.Context
import android.view.View
import com.aghajari.emojiview.view.AXEmojiTextView
import app.chat.base.GroupMessageViewHolder
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

/**
 * ViewHolder for text messages
 */
class TextMessageViewHolder(
    context: Context,
    itemView: View
) : GroupMessageViewHolder(context, itemView) {

    private var messageText: AXEmojiTextView = itemView.findViewById(R.id.tv_message_content)

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        messageText.setText(message.content)
    }
}
