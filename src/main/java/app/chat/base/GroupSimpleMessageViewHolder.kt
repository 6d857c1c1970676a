package app.chat.base

import android.content.Context
import android.view.View

/**
 * Group Simple Message ViewHolder
 */
class GroupSimpleMessageViewHolder(context: Context, itemView: View) : GroupMessageViewHolder(context, itemView)
