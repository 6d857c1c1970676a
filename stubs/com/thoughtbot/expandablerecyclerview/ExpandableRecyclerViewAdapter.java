// Stand-in for com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter (thoughtbot
// expandablerecyclerview 1.4, not served by Maven Central): a RecyclerView adapter over groups
// that shows a group's children while the group is expanded; clicking a group toggles it.
package com.thoughtbot.expandablerecyclerview;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.models.ExpandableList;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements OnGroupClickListener {

    private static final int CHILD = 1;
    private static final int GROUP = 2;

    protected ExpandableList expandableList;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.expandableList = new ExpandableList(groups);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(this);
            return holder;
        }
        // Any view type other than GROUP gets a child holder in this stub, while the library's
        // adapter throws IllegalArgumentException for a type that is neither GROUP nor CHILD.
        return onCreateChildViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] pos = unflatten(position);
        ExpandableGroup group = expandableList.groups.get(pos[0]);
        if (pos[1] < 0) onBindGroupViewHolder((GVH) holder, position, group);
        else onBindChildViewHolder((CVH) holder, position, group, pos[1]);
    }

    @Override
    public int getItemCount() {
        return expandableList.getVisibleItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        return unflatten(position)[1] < 0 ? GROUP : CHILD;
    }

    @Override
    public boolean onGroupClick(int flatPos) {
        return toggleGroup(flatPos);
    }

    /**
     * Expands or collapses the group whose row is at flatPos; true if it is expanded afterwards.
     */
    public boolean toggleGroup(int flatPos) {
        int groupIndex = unflatten(flatPos)[0];
        int groupRow = groupRow(groupIndex);
        int children = expandableList.groups.get(groupIndex).getItemCount();
        boolean expanded = !expandableList.expandedGroupIndexes[groupIndex];
        expandableList.expandedGroupIndexes[groupIndex] = expanded;
        notifyItemChanged(groupRow);
        if (children > 0) {
            if (expanded) notifyItemRangeInserted(groupRow + 1, children);
            else notifyItemRangeRemoved(groupRow + 1, children);
        }
        return expanded;
    }

    private int rowsOf(int groupIndex) {
        return expandableList.expandedGroupIndexes[groupIndex]
                ? expandableList.groups.get(groupIndex).getItemCount() + 1 : 1;
    }

    /** {group index, child index or -1 for the group's own row} of a flat position. */
    private int[] unflatten(int flatPos) {
        int remaining = flatPos;
        for (int i = 0; i < expandableList.groups.size(); i++) {
            int rows = rowsOf(i);
            if (remaining < rows) return new int[]{i, remaining - 1};
            remaining -= rows;
        }
        throw new IndexOutOfBoundsException("flat position " + flatPos);
    }

    /** Flat position of a group's own row. */
    private int groupRow(int groupIndex) {
        int flat = 0;
        for (int i = 0; i < groupIndex; i++) flat += rowsOf(i);
        return flat;
    }

    public List<? extends ExpandableGroup> getGroups() {
        return expandableList.groups;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);
}
