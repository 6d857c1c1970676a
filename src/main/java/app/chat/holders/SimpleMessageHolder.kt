/*
 * Message row that adds nothing to the binding of MessageViewHolder.
 */
package app.chat.holders

import android.content.Context
import android.view.View
import app.chat.base.MessageViewHolder

class SimpleMessageHolder(context: Context, itemView: View) : MessageViewHolder(context, itemView)
