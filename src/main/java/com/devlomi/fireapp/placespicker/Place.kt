package com.devlomi.fireapp.placespicker

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng

/**
 * A place to send as a location: its name, address, the places server's id for it (empty for a
 * spot picked on the map) and its coordinates. Returned by the picker as the extra "place".
 */
class Place(val name: String, val address: String, val id: String, val latLng: LatLng) : Parcelable {
    /**
     * Fields are read in the order writeToParcel writes them: name, address, id, then latLng. A
     * missing string becomes empty, while a missing LatLng throws.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString() ?: "",
        parcel.readParcelable<LatLng>(LatLng::class.java.classLoader)!!
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(address)
        dest.writeString(id)
        dest.writeParcelable(latLng, flags)
    }

    override fun describeContents() = 0

    /**
     * A companion object named CREATOR becomes the static field Android looks up to rebuild the
     * Place.
     */
    companion object CREATOR : Parcelable.Creator<Place> {
        override fun createFromParcel(parcel: Parcel) = Place(parcel)
        override fun newArray(size: Int) = arrayOfNulls<Place>(size)
    }
}
