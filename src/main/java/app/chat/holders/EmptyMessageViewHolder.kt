package app.chat.holders

import android.content.Context
import android.view.View
import app.chat.base.StatusMessageViewHolder

/**
 * ViewHolder that adds nothing to the base status behaviour
 */
class EmptyMessageViewHolder(
    context: Context,
    itemView: View
) : StatusMessageViewHolder(context, itemView)
