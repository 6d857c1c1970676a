/*
 * Runs a local nearby-places server on a free port and points the places picker at it through the
 * stored server URL. It then checks that choosing the first listed place and confirming returns
 * that place as an OK result. The list fills in the background, so the test polls the main looper
 * until rows appear before it lays the list out and clicks.
 */
package com.devlomi.fireapp.placespicker

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Context
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.two3four.R
import nearby.NearbyPlacesServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class PlacesPickerActivityTest {
    /**
     * Polls up to 300 times, idling the main looper and sleeping 10 ms between checks, which gives
     * roughly three seconds plus idle time; on timeout it returns quietly and the steps after it
     * fail instead.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
    }

    @Test
    fun returnsTheChosenNearbyPlaceWithItsNameAndCoordinates() {
        // Binding to port 0 picks a free port; use closes the socket at once so the server thread
        // can bind that port.
        val port = ServerSocket(0).use { it.localPort }
        // A daemon thread does not keep the test JVM alive after the test ends.
        thread(isDaemon = true) { NearbyPlacesServer.main(arrayOf("stubs/nearby/places.json", "$port")) }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit()
            .putString("places_server_url", "http://127.0.0.1:$port/places/nearby").commit()

        val activity = Robolectric.buildActivity(PlacesPickerActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<SwitchCompat>(R.id.mapLocation).isChecked = true
        val list = activity.findViewById<RecyclerView>(R.id.placesRecyclerView)
        idleUntil { list.adapter!!.itemCount > 0 }
        // Without measure and layout the RecyclerView creates no view holders, and the lookup
        // below would return null.
        list.measure(0, 0); list.layout(0, 0, 1080, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val place = result.resultIntent.getParcelableExtra<Place>("place")!!
        assertEquals("Blue Cafe", place.name)
        assertEquals("1 Main St", place.address)
        assertEquals(51.5, place.latLng.latitude, 0.0)
        assertEquals(-0.12, place.latLng.longitude, 0.0)
    }
}
