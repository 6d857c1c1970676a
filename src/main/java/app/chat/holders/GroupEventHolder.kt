/*
 * Shows a group event row: bind turns the message content and the group name of the user into
 * display text through GroupEvent.extractString.
 */
package app.chat.holders

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.devlomi.fireapp.model.realms.GroupEvent
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.two3four.R

class GroupEventHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val groupEventText: TextView = itemView.findViewById(R.id.tv_group_event)
    fun bind(message: Message, user: User) {
        // Reads user.group.name, so the user passed in must carry a group.
        groupEventText.text =
            GroupEvent.extractString(
                message.content,
                user.group.name
            )
    }
}
