/*
 * Keeps the tv_day label of a list row, found once when the holder is built.
 */
package app.chat.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.two3four.R

class DateHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val dayView: TextView = itemView.findViewById(R.id.tv_day)
}
