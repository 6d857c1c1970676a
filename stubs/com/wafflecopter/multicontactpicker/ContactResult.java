// Stand-in for com.wafflecopter.multicontactpicker.ContactResult (MultiContactPicker, served by
// JitPack only): one contact picked in the multi-contact picker, with its name and numbers.
package com.wafflecopter.multicontactpicker;

import android.os.Parcel;
import android.os.Parcelable;

import com.wafflecopter.multicontactpicker.RxContacts.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * This stub keeps only a display name and phone numbers, while the library's ContactResult also
 * carries the contact's id, emails and photo.
 */
public class ContactResult implements Parcelable {
    private final String displayName;
    private final List<PhoneNumber> phoneNumbers = new ArrayList<>();

    public ContactResult(String displayName, List<PhoneNumber> phoneNumbers) {
        this.displayName = displayName;
        this.phoneNumbers.addAll(phoneNumbers);
    }

    protected ContactResult(Parcel in) {
        displayName = in.readString();
        in.readTypedList(phoneNumbers, PhoneNumber.CREATOR);
    }

    public String getDisplayName() {
        return displayName;
    }

    public List<PhoneNumber> getPhoneNumbers() {
        return phoneNumbers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeTypedList(phoneNumbers);
    }

    public static final Creator<ContactResult> CREATOR = new Creator<ContactResult>() {
        @Override
        public ContactResult createFromParcel(Parcel in) {
            return new ContactResult(in);
        }

        @Override
        public ContactResult[] newArray(int size) {
            return new ContactResult[size];
        }
    };
}
