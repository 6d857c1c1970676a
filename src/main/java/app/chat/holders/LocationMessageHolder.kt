/*
 * Shows a location message as a place name, an address and a small map marked at the point. The
 * map is created in init and arrives asynchronously, while bind can run before or after it is
 * ready. Both position and googleMap are stored, so whichever arrives second calls updateMap.
 * updateMap clears the map, adds a marker and moves the camera at zoom 17.
 */
package app.chat.holders

import android.content.Context
import android.view.View
import android.widget.TextView
import app.chat.base.StatusMessageViewHolder
import app.transfer.FilePathUtils
import com.devlomi.fireapp.model.realms.Message
import com.devlomi.fireapp.model.realms.User
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.two3four.R

class LocationMessageHolder(context: Context, itemView: View) :
    StatusMessageViewHolder(context, itemView), OnMapReadyCallback {
    private val placeNameView: TextView = itemView.findViewById(R.id.place_name)
    private val addressView: TextView = itemView.findViewById(R.id.place_address)
    private val mapView: MapView = itemView.findViewById(R.id.map_view)
    private var googleMap: GoogleMap? = null
    private var position: LatLng? = null


    init {
        // onCreate and getMapAsync run once per holder, so a recycled row keeps its map and only
        // binds a new position.
        mapView.onCreate(null)
        mapView.getMapAsync(this)
    }

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        val latLng = message.location.toLatLng()
        addressView.text = message.location.addressValue
        // The name row is hidden when nameValue is empty, leaving just the address.
        if (!FilePathUtils.isEmpty(message.location.nameValue)) {
            placeNameView.text = message.location.nameValue
            placeNameView.visibility = View.VISIBLE
        } else placeNameView.visibility = View.GONE
        setPosition(latLng)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        this.googleMap = googleMap
        MapsInitializer.initialize(context)
        googleMap.uiSettings.setMapToolbarEnabled(false)
        // Covers the case where bind ran before the map was ready.
        if (position != null) updateMap()
    }

    fun setPosition(position: LatLng?) {
        this.position = position
        // Until onMapReady has stored the map, the position is only kept.
        if (googleMap != null) updateMap()
    }

    protected fun updateMap() {
        googleMap?.clear()
        if (position != null) googleMap?.addMarker(
            MarkerOptions()
                .position(position!!)
        )
        val update = CameraUpdateFactory
            .newLatLngZoom(
                position,
                17f
            )
        googleMap?.moveCamera(update)
    }
}
