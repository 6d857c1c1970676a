package app.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.thoughtbot.expandablecheckrecyclerview.models.MultiCheckExpandableGroup;

import java.util.List;

/**
 * One contact chosen for sending: its name as the group title and its phone numbers
 * ({@code com.devlomi.fireapp.model.realms.Identifier}) as the checkable children. It travels
 * between screens as a Parcelable, check states included.
 */
public class ContactGroup extends MultiCheckExpandableGroup {

    public ContactGroup(String name, List numbers) {
        super(name, numbers);
    }

    /**
     * The superclass reads back the title, the children and their check states, in the order they
     * were written to the parcel.
     */
    protected ContactGroup(Parcel in) {
        super(in);
    }

    /**
     * Android finds this field by the name CREATOR when it reads a parcel; without it the group
     * cannot be passed between screens.
     */
    public static final Parcelable.Creator<ContactGroup> CREATOR = new Parcelable.Creator<ContactGroup>() {
        @Override
        public ContactGroup createFromParcel(Parcel in) {
            return new ContactGroup(in);
        }

        @Override
        public ContactGroup[] newArray(int size) {
            return new ContactGroup[size];
        }
    };
}
