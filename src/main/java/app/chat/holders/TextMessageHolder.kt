/*
 * Binds a text message row: after the shared status binding, the message content goes into an
 * emoji-capable text view.
 */
package app.chat.holders

import android.content.Context
import android.view.View
import app.chat.base.StatusMessageViewHolder
import com.aghajari.emojiview.view.AXEmojiTextView
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

class TextMessageHolder(context: Context, itemView: View) : StatusMessageViewHolder(context, itemView) {
    private val contentText: AXEmojiTextView = itemView.findViewById(R.id.tv_message_content)
    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        // Content is set as is, with no trimming or formatting here.
        contentText.text = message.content
    }
}
