/*
 * Holder for a row that binds no data and has no behaviour.
 */
package app.chat.holders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(itemView: View)  : RecyclerView.ViewHolder(itemView)
