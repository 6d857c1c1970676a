/*
 * Wraps a single string value so that Realm can store it and Android can pass it in a Parcel. The
 * parcel holds just that one string: writeToParcel writes it, and CREATOR rebuilds an instance
 * through the protected Parcel constructor, which reads it back. Equality and hash code both
 * depend on that value alone.
 */
package com.devlomi.fireapp.model.realms;

import android.os.Parcelable;

import io.realm.RealmObject;
import io.realm.com_devlomi_fireapp_model_realms_IdentifierRealmProxyInterface;

public class Identifier extends RealmObject implements Parcelable, com_devlomi_fireapp_model_realms_IdentifierRealmProxyInterface {
    public static final android.os.Parcelable.Creator<Identifier> CREATOR = new android.os.Parcelable.Creator<Identifier>() {
        @Override
        public Identifier createFromParcel(android.os.Parcel in) {
            return new Identifier(in);
        }

        @Override
        public Identifier[] newArray(int size) {
            return new Identifier[size];
        }
    };
    private String value;

    public Identifier() {
        // RealmObject subclasses need no-arg constructors
    }

    protected Identifier(android.os.Parcel in) {
        realmSet$value(in.readString());
    }

    @Override
    public int describeContents() {
        // Zero tells Android the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(realmGet$value());
    }

    public Identifier(String value) {
        realmSet$value(value);
    }

    public String getValue() {
        return realmGet$value();
    }

    @Override
    public boolean equals(Object obj) {

        // Any object that is not an Identifier, null included, fails instanceof and yields false.
        if (obj instanceof Identifier) {
            Identifier mIdentifier = (Identifier) obj;
            if (realmGet$value().equals(mIdentifier.getValue()))
                return true;
        }
        return false;


    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null value and the string's hash otherwise, so
        // Identifiers with equal values hash alike.
        return java.util.Objects.hashCode(realmGet$value());
    }

    // Realm proxy accessors

    @Override
    public void realmSet$value(String value) {
        this.value = value;
    }

    @Override
    public String realmGet$value() {
        return value;
    }
}
