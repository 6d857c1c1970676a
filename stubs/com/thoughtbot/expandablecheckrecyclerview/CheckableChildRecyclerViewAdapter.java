// Stand-in for com.thoughtbot.expandablecheckrecyclerview.CheckableChildRecyclerViewAdapter
// (thoughtbot expandablecheckrecyclerview 1.4, not served by Maven Central): an expandable adapter
// whose child rows are checkable; check states live in each group's selectedChildren.
package com.thoughtbot.expandablecheckrecyclerview;

import android.view.View;
import android.view.ViewGroup;

import com.thoughtbot.expandablecheckrecyclerview.listeners.OnChildCheckChangedListener;
import com.thoughtbot.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public abstract class CheckableChildRecyclerViewAdapter<GVH extends GroupViewHolder, CCVH extends CheckableChildViewHolder>
        extends ExpandableRecyclerViewAdapter<GVH, CCVH> implements OnChildCheckChangedListener {

    public CheckableChildRecyclerViewAdapter(List<? extends CheckedExpandableGroup> groups) {
        super(groups);
    }

    @Override
    public CCVH onCreateChildViewHolder(ViewGroup parent, int viewType) {
        CCVH holder = onCreateCheckChildViewHolder(parent, viewType);
        holder.setOnChildCheckedListener(this);
        return holder;
    }

    @Override
    public void onBindChildViewHolder(CCVH holder, int flatPosition, ExpandableGroup group, int childIndex) {
        CheckedExpandableGroup checkedGroup = (CheckedExpandableGroup) group;
        holder.onBindViewHolder(flatPosition, checkedGroup.isChildChecked(childIndex));
        onBindCheckChildViewHolder(holder, flatPosition, checkedGroup, childIndex);
    }

    @Override
    public void onChildCheckChanged(View view, boolean checked, int flatPos) {
        // Walk the visible rows to find the group and child index of flatPos.
        int row = 0;
        for (int g = 0; g < expandableList.groups.size(); g++) {
            ExpandableGroup group = expandableList.groups.get(g);
            int rows = expandableList.expandedGroupIndexes[g] ? group.getItemCount() + 1 : 1;
            if (flatPos < row + rows) {
                int childIndex = flatPos - row - 1;
                if (childIndex >= 0) ((CheckedExpandableGroup) group).onChildClicked(childIndex, checked);
                return;
            }
            row += rows;
        }
    }

    public abstract CCVH onCreateCheckChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindCheckChildViewHolder(CCVH holder, int flatPosition, CheckedExpandableGroup group, int childIndex);
}
