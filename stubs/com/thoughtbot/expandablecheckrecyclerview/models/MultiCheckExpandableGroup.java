// Stand-in for com.thoughtbot.expandablecheckrecyclerview.models.MultiCheckExpandableGroup
// (thoughtbot expandablecheckrecyclerview 1.4, not served by Maven Central): any number of its
// children may be checked at once.
package com.thoughtbot.expandablecheckrecyclerview.models;

import android.os.Parcel;

import java.util.List;

public class MultiCheckExpandableGroup extends CheckedExpandableGroup {

    public MultiCheckExpandableGroup(String title, List items) {
        super(title, items);
    }

    protected MultiCheckExpandableGroup(Parcel in) {
        super(in);
    }

    @Override
    public void onChildClicked(int childIndex, boolean checked) {
        if (checked) checkChild(childIndex);
        else unCheckChild(childIndex);
    }
}
