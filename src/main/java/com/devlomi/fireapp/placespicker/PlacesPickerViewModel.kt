/*
 * Supplies the place picker with the device's position and the places near a point. Once
 * startLocationUpdates finds location switched on, it has the fused client deliver high-accuracy
 * fixes on the main looper, and locationCallback writes each fix to currentLatLng. If location is
 * off, it posts a LocationSettingsEvent instead. requestPlacesAt fetches and parses the server's
 * list on an IO thread and publishes it on the main thread. Location updates stop when the owner's
 * lifecycle is destroyed, while pending fetches are disposed in onCleared.
 */
package com.devlomi.fireapp.placespicker

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.transfer.Prefs
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import events.LocationSettingsEvent
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import org.json.JSONObject
import java.net.URL

/**
 * The place picker's data: the device's position while location updates run, the places near a
 * point (asked of the places server set in [Prefs.getPlacesServerUrl]), and an event when the
 * device's location is switched off.
 */
class PlacesPickerViewModel(private val context: Context, owner: LifecycleOwner) : ViewModel() {
    val currentLatLng = MutableLiveData<LatLng>()
    val places = MutableLiveData<List<Place>>()
    val gpsDisabledEvent = MutableLiveData<LocationSettingsEvent>()

    private val locationClient = LocationServices.getFusedLocationProviderClient(context)
    private val disposables = CompositeDisposable()
    /**
     * Runs on the main looper given in startLocationUpdates, so setting value directly is allowed.
     * A result without a last location is dropped.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation ?: return
            currentLatLng.value = LatLng(location.latitude, location.longitude)
        }
    }

    init {
        // Without this, the fused client would keep calling back after the screen is gone, because
        // onCleared does not remove updates.
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) locationClient.removeLocationUpdates(locationCallback)
        })
    }

    /** Needs the location permission; with location switched off it tells [gpsDisabledEvent]. */
    @SuppressLint("MissingPermission")
    fun startLocationUpdates() {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (!LocationManagerCompat.isLocationEnabled(manager)) {
            gpsDisabledEvent.value = LocationSettingsEvent()
            return
        }
        val request = LocationRequest.create()
        request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }

    /** The server's places near [latLng] go to [places]; when it can't be reached, none do. */
    fun requestPlacesAt(latLng: LatLng) {
        disposables.add(Single.fromCallable { fetchPlaces(latLng) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ places.value = it }, { places.value = emptyList() }))
    }

    private fun fetchPlaces(latLng: LatLng): List<Place> {
        // For example, latitude 51.5 and longitude -0.12 append "?lat=51.5&lng=-0.12" to the
        // configured server address.
        val url = Prefs.getPlacesServerUrl() + "?lat=" + latLng.latitude + "&lng=" + latLng.longitude
        // The body must be a JSON object holding a "places" array, or an exception reaches the
        // error branch of requestPlacesAt.
        val array = JSONObject(URL(url).readText()).getJSONArray("places")
        return (0 until array.length()).map {
            val item = array.getJSONObject(it)
            // A missing name, lat or lng throws, which empties the whole result, while a missing
            // address or id becomes an empty string.
            Place(item.getString("name"), item.optString("address"), item.optString("id"),
                LatLng(item.getDouble("lat"), item.getDouble("lng")))
        }
    }

    override fun onCleared() {
        // Disposes fetches still in flight so none writes to places after the ViewModel ends.
        disposables.clear()
    }
}
