package listeners

import android.view.View
import com.devlomi.fireapp.model.realms.Message

/**
 * What a chat row reports to its screen: taps and long presses on the row or its bubble, a tap on
 * the quoted message (with the row's own message), and a tap on the transfer button.
 */
interface MessageActionListener {
    /**
     * position is the row's adapter position and itemView is the row itself. The same three
     * arguments go to every callback.
     */
    fun onItemClick(position: Int, itemView: View, message: Message)
    fun onItemLongClick(position: Int, itemView: View, message: Message)
    fun onContainerClick(position: Int, itemView: View, message: Message)
    fun onQuotedMessageClick(position: Int, itemView: View, message: Message)
    fun onDownloadClick(position: Int, itemView: View, message: Message)
}
