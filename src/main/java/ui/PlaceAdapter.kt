/*
 * Binds a mutable list of places to rows inflated from row_place, each showing a name and an
 * address. The list is held as passed in, so a caller that changes it must notify the adapter. One
 * optional listener gets the tapped row's view and its place.
 */
package ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.devlomi.fireapp.placespicker.Place
import com.two3four.R

/**
 * The nearby places, name and address a row; a tap on a row reports its place.
 */
class PlaceAdapter(private val context: Context, private val places: MutableList<Place>) :
    RecyclerView.Adapter<PlaceAdapter.PlaceHolder>() {

    interface OnPlaceClickListener {
        fun onPlaceClick(v: View, place: Place)
    }

    private var listener: OnPlaceClickListener? = null

    fun setOnPlaceClickListener(listener: OnPlaceClickListener) {
        this.listener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PlaceHolder(LayoutInflater.from(context).inflate(R.layout.row_place, parent, false))

    override fun onBindViewHolder(holder: PlaceHolder, position: Int) {
        val place = places[position]
        holder.name.text = place.name
        holder.address.text = place.address
        // The listener is read at tap time, so one set after binding still gets the tap; if none
        // is set, the tap does nothing.
        holder.itemView.setOnClickListener { listener?.onPlaceClick(it, place) }
    }

    override fun getItemCount() = places.size

    /**
     * Both views are looked up once per holder, not on each bind.
     */
    class PlaceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.tv_place_name)
        val address: TextView = itemView.findViewById(R.id.tv_place_address)
    }
}
