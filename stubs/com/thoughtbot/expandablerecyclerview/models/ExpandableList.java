// Stand-in for com.thoughtbot.expandablerecyclerview.models.ExpandableList (thoughtbot
// expandablerecyclerview 1.4, not served by Maven Central): the groups and which of them are
// expanded.
package com.thoughtbot.expandablerecyclerview.models;

import java.util.List;

public class ExpandableList {
    public List<? extends ExpandableGroup> groups;
    public boolean[] expandedGroupIndexes;

    public ExpandableList(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expandedGroupIndexes = new boolean[groups.size()];
    }

    /** Group rows plus the child rows of expanded groups. */
    public int getVisibleItemCount() {
        int count = 0;
        for (int i = 0; i < groups.size(); i++) {
            count += expandedGroupIndexes[i] ? groups.get(i).getItemCount() + 1 : 1;
        }
        return count;
    }
}
