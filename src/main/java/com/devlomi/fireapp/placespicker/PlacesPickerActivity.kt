/*
 * Lets the user pick a location, either the map centre or a nearby place from a list, and hands it
 * back to the caller as a "place" extra with RESULT_OK. onCreate wires the view model's LiveData
 * (current position, nearby places, GPS-disabled events) and the view listeners, and onMapReady
 * stores the map, adds the camera-idle listener and starts the permission request. A granted
 * permission, or a location-settings dialog that returns OK, starts location updates in the view
 * model. While the map-location switch is checked, each camera idle asks for places at the map
 * centre, and loaded places replace the list's contents. googleMap is lateinit, so every handler
 * that touches it depends on onMapReady having run first.
 */
package com.devlomi.fireapp.placespicker

import app.base.BaseActivity
import ui.PlaceAdapter
import ui.PlacesViewModelFactory
import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import app.transfer.Permissions
import com.devlomi.fireapp.views.TextViewDrawableCompat
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.Task
import com.two3four.R
import events.LocationSettingsEvent

class PlacesPickerActivity : BaseActivity(), OnMapReadyCallback, PlaceAdapter.OnPlaceClickListener {
    /**
     * Passed to PlaceAdapter in setupAdapter and afterwards only changed in place, each time
     * followed by notifyDataSetChanged.
     */
    private val places: MutableList<Place> = mutableListOf()
    private lateinit var adapter: PlaceAdapter
    /**
     * Null until updateMarker receives the first position, so onCameraIdle's safe call does
     * nothing before then.
     */
    private var marker: Marker? = null
    private lateinit var markerOptions: MarkerOptions
    private val permissionRequestCode = 1
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    private lateinit var googleMap: GoogleMap
    private lateinit var viewModel: PlacesPickerViewModel

    /**
     * Collects only the permissions not yet granted, so the system dialog is shown only when
     * something is missing.
     */
    private fun requestLocationPermission() {
        val permissionsToRequest = mutableListOf<String>()
        val granted = PackageManager.PERMISSION_GRANTED

        permissions.forEach {
            if (ContextCompat.checkSelfPermission(this, it) != granted) {
                permissionsToRequest.add(it)
            }
        }

        if (permissionsToRequest.isNotEmpty()) {
            val array = permissionsToRequest.toTypedArray()
            ActivityCompat.requestPermissions(this, array, permissionRequestCode)
        } else {
            // With the single fine-location permission this is an array holding one
            // PERMISSION_GRANTED.
            val grantResults = IntArray(permissions.size)
            grantResults.fill(PackageManager.PERMISSION_GRANTED)
            onRequestPermissionsResult(permissionRequestCode, permissions, grantResults)
        }
    }

    /**
     * Request code for the settings resolution dialog, checked again in onActivityResult.
     */
    private val LOCATION_SETTINGS_REQUEST = 100

    /**
     * Checks whether device settings allow high-accuracy updates; the result is handled in
     * checkLocationSettingsResult.
     */
    private fun requestLocationSettings() {
        val locationRequest = LocationRequest.create()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        val builder = LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)


        val client = LocationServices.getSettingsClient(this)
        client.checkLocationSettings(builder.build())
                .addOnCompleteListener { task -> checkLocationSettingsResult(this,task) }

    }

    private fun checkLocationSettingsResult(activity: Activity, task: Task<*>){
        try {
            // getResult throws ApiException when the settings check fails; when it succeeds
            // nothing more is needed.
            task.getResult(ApiException::class.java)
        } catch (ex: ApiException) {
            when (ex.getStatusCode()) {
                // Only RESOLUTION_REQUIRED is acted on, by showing the system dialog whose outcome
                // arrives in onActivityResult; other status codes are dropped.
                CommonStatusCodes.RESOLUTION_REQUIRED ->
                    try {
                        val resolvableApiException = ex as ResolvableApiException
                        resolvableApiException.startResolutionForResult(activity, LOCATION_SETTINGS_REQUEST)
                    } catch (e: IntentSender.SendIntentException) {
                        // Ignore the error.
                    } catch (e: ClassCastException) {
                        // Ignore.
                    }
            }
        }
    }

    /**
     * The first call creates the marker, and later calls only move it; each call animates the
     * camera to zoom level 15 on the new position.
     */
    private fun updateMarker(activity: PlacesPickerActivity, latLng: LatLng) {
        if (activity.marker == null) {
            activity.markerOptions = MarkerOptions().position(latLng)
            activity.marker = activity.googleMap.addMarker(activity.markerOptions)
        }

        activity.marker?.position = latLng
        activity.googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15.0f))
    }

    private fun onPlacesLoaded(activity: PlacesPickerActivity, list: List<Place>) {
        val useMapLocationSwitch = activity.findViewById<SwitchCompat>(R.id.mapLocation)
        // Results arriving after the switch was turned off are dropped, so the list stays empty
        // while it is off.
        if (!useMapLocationSwitch.isChecked) return

        activity.places.clear()
        activity.places.addAll(list)
        activity.adapter.notifyDataSetChanged()
    }

    private fun onLocationSettingsRequired(activity: PlacesPickerActivity, event: LocationSettingsEvent) {
        activity.requestLocationSettings()
    }

    private fun onLocateButtonClick(activity: PlacesPickerActivity, view: View) {
        activity.requestLocationPermission()
    }

    private fun onCurrentLocationClick(activity: PlacesPickerActivity, view: View) {
        activity.showPlaceDialog()
    }

    private fun onUseMapLocationToggled(activity: PlacesPickerActivity, button: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            if (!Permissions.hasLocationPermission(activity)) {
                // toggle() unchecks the switch, which calls this listener again with isChecked
                // false and so runs the clearing branch.
                button.toggle()
                Toast.makeText(activity, R.string.missing_permissions, Toast.LENGTH_SHORT).show()
                return
            }

            val position = activity.googleMap.cameraPosition.target
            activity.viewModel.requestPlacesAt(position)
        } else {
            activity.places.clear()
            activity.adapter.notifyDataSetChanged()
        }
    }

    private fun onCameraIdle(activity: PlacesPickerActivity, map: GoogleMap) {
        // Keeps the marker on the map centre after each drag or zoom, then refreshes nearby places
        // only while the switch is checked.
        activity.marker?.position = activity.googleMap.cameraPosition.target
        val useMapLocationSwitch = activity.findViewById<SwitchCompat>(R.id.mapLocation)

        if (useMapLocationSwitch.isChecked) {
            val position = map.cameraPosition.target
            activity.viewModel.requestPlacesAt(position)
        }
    }

    private fun setupAdapter() {
        adapter = PlaceAdapter(this, places)

        val recyclerView = findViewById<RecyclerView>(R.id.placesRecyclerView)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
    }

    /**
     * Without a place the dialog has no message and the selection falls back to the current camera
     * target.
     */
    private fun showPlaceDialog(place: Place? = null) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getString(R.string.user_this_location))

        if(place != null)
            builder.setMessage(place.name + " \n " + place.address)

        // A null listener means this button only dismisses the dialog, leaving the picker open.
        builder.setNegativeButton(R.string.change_location, null)
        builder.setPositiveButton(R.string.select) { _, _ ->
            val intent = Intent()
            // The fallback Place has empty text fields and carries only the map centre's
            // coordinates.
            val finalPlace = place ?: Place("", "", "", googleMap.cameraPosition.target)
            // putExtra accepts Place here only because it is Parcelable or Serializable.
            intent.putExtra("place", finalPlace)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        builder.show()
    }

    override fun onPlaceClick(v: View, place: Place) {
        showPlaceDialog(place)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled settings dialog does nothing here, so location updates stay stopped.
        if (requestCode == LOCATION_SETTINGS_REQUEST && resultCode == Activity.RESULT_OK){

            viewModel.startLocationUpdates()

            val useMapLocationSwitch = findViewById<SwitchCompat>(R.id.mapLocation)

            if (useMapLocationSwitch.isChecked) {
                val position = googleMap.cameraPosition.target
                viewModel.requestPlacesAt(position)
            }

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_places_picker)
        // The factory is given this activity twice, presumably once in each of two roles the view
        // model needs.
        viewModel = ViewModelProvider(this, PlacesViewModelFactory(this, this))[PlacesPickerViewModel::class.java]
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment
        mapFragment.getMapAsync(this)

        setupAdapter()

        val activity = this

        // Each observer forwards to a handler that takes the activity explicitly, keeping the
        // logic out of the lambdas.
        viewModel.currentLatLng.observe(this, Observer { updateMarker(activity, it) })
        viewModel.places.observe(this, Observer { onPlacesLoaded(activity, it) })
        viewModel.gpsDisabledEvent.observe(this, Observer { onLocationSettingsRequired(activity, it) })

        findViewById<View>(R.id.locate).setOnClickListener { onLocateButtonClick(activity, it) }
        findViewById<TextViewDrawableCompat>(R.id.currentLocation).setOnClickListener { onCurrentLocationClick(activity, it) }
        // The switch listener covers both the user turning it on, which needs permission, and off,
        // which clears the list.
        findViewById<SwitchCompat>(R.id.mapLocation).setOnCheckedChangeListener { button, isChecked ->
            onUseMapLocationToggled(activity, button, isChecked)
        }

        adapter.setOnPlaceClickListener(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<String>, grantResults: IntArray) {
        // Only this screen's own request code is handled; any other code is ignored.
        if (requestCode == permissionRequestCode) {
            // Any denied permission shows a toast and closes the picker without setting a result;
            // location updates start only when every entry is granted.
            for (i in permissions.size - 1 downTo 0) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, R.string.missing_permissions, Toast.LENGTH_LONG).show()
                    finish()
                    return
                }
            }

            viewModel.startLocationUpdates()
        }
    }

    override fun onMapReady(map: GoogleMap?) {
        // map!! throws if the callback delivers null; after this line googleMap is safe to read in
        // the other handlers.
        googleMap = map!!

        val activity = this
        // Installed before permission is requested, so camera moves caused by updateMarker also
        // refresh the marker and places.
        map.setOnCameraIdleListener { onCameraIdle(activity, map) }

        // Starting the permission flow only here ensures googleMap is set before updateMarker can
        // receive a position.
        requestLocationPermission()
    }
}
