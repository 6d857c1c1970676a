/*
 * Shows a location message as a map with a marker, an address and an optional place name. The map
 * arrives asynchronously: init asks the MapView for it, and onMapReady stores it. Both bind and
 * onMapReady lead to drawMarker, and either order works. setLocation draws only if the map is
 * already there, and onMapReady draws only if a location is already stored, so the marker appears
 * once both exist.
 */
package app.chat.holders

import android.content.Context
import android.view.View
import android.widget.TextView
import app.chat.base.GroupMessageViewHolder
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

class LocationViewHolder(context: Context, itemView: View) :
    GroupMessageViewHolder(context, itemView), OnMapReadyCallback {

    private val mapView: MapView = itemView.findViewById(R.id.map_view)
    private val nameView: TextView = itemView.findViewById(R.id.place_name)
    private val addressView: TextView = itemView.findViewById(R.id.place_address)

    private var map: GoogleMap? = null
    private var location: LatLng? = null

    override fun bind(message: Message, user: User) {
        super.bind(message, user)
        // Without a location, bind returns before touching the text views or setLocation, so the
        // row keeps what it showed before.
        val location = message.location ?: return
        val latLng = location.toLatLng()
        addressView.text = location.addressValue

        // The name line is shown only when location.nameValue is neither null nor empty.
        val hasName =
            !(FilePathUtils.isEmpty(location.nameValue))
        if (hasName) {
            nameView.text = location.nameValue
            nameView.visibility = View.VISIBLE
        } else {
            nameView.visibility = View.GONE
        }
        setLocation(latLng)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        map = googleMap
        MapsInitializer.initialize(context)
        googleMap.uiSettings.setMapToolbarEnabled(false)

        if (location != null) {
            drawMarker()
        }
    }

    fun setLocation(location: LatLng?) {
        this.location = location
        if (map != null) {
            drawMarker()
        }
    }

    /**
     * Does nothing beyond map?.clear() when location is null. Otherwise it places a marker and zooms
     * the camera to level 17.
     */
    protected fun drawMarker() {

        // Clearing first removes the marker of a previously bound message, so a recycled row shows
        // a single marker.
        map?.clear()

        location?.apply {
            val markerOptions = MarkerOptions()
                .position(this)
            map?.addMarker(markerOptions)
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(this, 17F)
            map?.moveCamera(cameraUpdate)
        }
    }


    /**
     * onCreate gets no saved state. getMapAsync later calls onMapReady on this holder.
     */
    init {
        mapView.onCreate(null)
        mapView.getMapAsync(this)
    }
}
