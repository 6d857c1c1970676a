// Stand-in for com.wafflecopter.multicontactpicker.RxContacts.PhoneNumber (MultiContactPicker,
// served by JitPack only): one phone number of a picked contact.
package com.wafflecopter.multicontactpicker.RxContacts;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneNumber implements Parcelable {
    private final String typeLabel;
    private final String number;

    public PhoneNumber(String typeLabel, String number) {
        this.typeLabel = typeLabel;
        this.number = number;
    }

    private PhoneNumber(Parcel in) {
        typeLabel = in.readString();
        number = in.readString();
    }

    public String getTypeLabel() {
        return typeLabel;
    }

    public String getNumber() {
        return number;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(typeLabel);
        dest.writeString(number);
    }

    public static final Creator<PhoneNumber> CREATOR = new Creator<PhoneNumber>() {
        @Override
        public PhoneNumber createFromParcel(Parcel in) {
            return new PhoneNumber(in);
        }

        @Override
        public PhoneNumber[] newArray(int size) {
            return new PhoneNumber[size];
        }
    };
}
