/*
 * Holds a place as numeric latitude and longitude plus optional text forms of both, with a name
 * and an address. It is stored in Realm and passed between Android components as a Parcelable.
 * toLatLng hands the numeric pair to Google Maps, and toMap builds a lat/lng/address/name map from
 * either form. The parcel carries only the numeric coordinates, address and name, so latitudeText
 * and longitudeText come back null after unparcelling.
 */
package com.devlomi.fireapp.model.realms;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.Exclude;

import io.realm.RealmObject;

import java.util.HashMap;

public class RealmLocation extends RealmObject implements Parcelable {

    private double latitude;
    private double longitude;
    private String name;
    private String address;
    private String latitudeText;
    private String longitudeText;

    public RealmLocation() {
    }


    public String getAddressValue() {
        return address;
    }

    public void setAddressValue(String address) {
        this.address = address;
    }

    public double getLatitudeValue() {
        return latitude;
    }

    public void setLatitudeValue(double latitude) {
        this.latitude = latitude;
    }

    public String getLatitudeTextValue() {
        return latitudeText;
    }

    public void setLatitudeTextValue(String latitudeText) {
        this.latitudeText = latitudeText;
    }

    public double getLongitudeValue() {
        return longitude;
    }

    public void setLongitudeValue(double longitude) {
        this.longitude = longitude;
    }

    public String getLongitudeTextValue() {
        return longitudeText;
    }

    public void setLongitudeTextValue(String longitudeText) {
        this.longitudeText = longitudeText;
    }

    public String getNameValue() {
        return name;
    }

    public void setNameValue(String name) {
        this.name = name;
    }


    /**
     * Sets only the text coordinates. latitude and longitude stay 0.0, so toLatLng on such an
     * object returns 0,0 and toMap(false) puts 0.0 under both lat and lng.
     */
    public RealmLocation(String address, String name, String latitudeText, String longitudeText) {
        this.address = address;
        this.name = name;
        this.latitudeText = latitudeText;
        this.longitudeText = longitudeText;

    }

    /**
     * Leaves latitudeText and longitudeText null, so toMap(true) on such an object puts null under
     * lat and lng.
     */
    public RealmLocation(double latitude, double longitude, String address, String name) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.name = name;
    }

    protected RealmLocation(Parcel in) {
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.address = in.readString();
        this.name = in.readString();
    }


    /**
     * Firebase's Exclude keeps this derived value out of database serialization.
     */
    @Exclude
    public LatLng toLatLng() {
        LatLng latLng = new LatLng(latitude, longitude);
        return latLng;
    }

    // isText selects the text coordinates instead of the numeric ones
    public HashMap<String, Object> toMap(boolean isText) {
        HashMap<String, Object> map = new HashMap<>();
        // The numbers are boxed so both branches share the Object type. For example, latitude 51.5
        // with isText false puts the Double 51.5 under lat.
        Object latObj = isText ? latitudeText : Double.valueOf(latitude);
        Object lngObj = isText ? longitudeText : Double.valueOf(longitude);
        map.put("lat", latObj);
        map.put("lng", lngObj);
        map.put("address", address);
        map.put("name", name);
        return map;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the parcel constructor: two doubles, then address, then
        // name.
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.address);
        dest.writeString(this.name);
    }

    public static final Creator<RealmLocation> CREATOR = new Creator<RealmLocation>() {
        @Override
        public RealmLocation createFromParcel(Parcel in) {
            return new RealmLocation(in);
        }

        @Override
        public RealmLocation[] newArray(int size) {
            return new RealmLocation[size];
        }
    };
}
