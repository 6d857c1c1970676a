/*
 * Stores a named group as an id, a label and a Realm list of Identifier items, and lets it travel
 * between Android components as a Parcelable. Every constructor and setItemsFromList builds a
 * fresh RealmList, so this class never leaves items null. The parcel round trip writes groupId and
 * then the items, and reads them back in that order.
 */
package com.devlomi.fireapp.model.realms;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.List;

public class RealmItemGroup extends RealmObject implements Parcelable {

    private String groupId;

    private String label;

    private RealmList<Identifier> items;

    public RealmItemGroup() {
        this.items = new RealmList<>();
    }


    public RealmItemGroup(String groupId, ArrayList<Identifier> items, String label) {
        this.groupId = groupId;
        this.items = new RealmList<>();
        this.items.addAll(items);
        this.label = label;
    }
    public String getGroupIdValue() {
        return groupId;
    }

    public void setGroupIdValue(String groupId) {
        this.groupId = groupId;
    }


    public RealmList<Identifier> getItemsValue() {
        return items;
    }

    /**
     * Copies the given items into a new RealmList and swaps it in, so the list the caller passed
     * is not itself kept.
     */
    public void setItemsFromList(List<Identifier> items) {
        RealmList<Identifier> realmList = new RealmList<>();
        realmList.addAll(items);
        this.items = realmList;
    }

    public String getLabelValue() {
        return label;
    }

    public void setLabelValue(String label) {
        this.label = label;
    }


    // the label is not part of the parcel
    protected RealmItemGroup(Parcel in) {
        this.groupId = in.readString();
        this.items = new RealmList<>();
        this.items.addAll(in.createTypedArrayList(Identifier.CREATOR));
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the parcel constructor: groupId first, then the typed list
        // that is read back with Identifier.CREATOR.
        dest.writeString(this.groupId);
        dest.writeTypedList(this.items);
    }

    public static final Creator<RealmItemGroup> CREATOR = new Creator<RealmItemGroup>() {
        @Override
        public RealmItemGroup createFromParcel(Parcel in) {
            return new RealmItemGroup(in);
        }

        @Override
        public RealmItemGroup[] newArray(int size) {
            return new RealmItemGroup[size];
        }
    };
}
