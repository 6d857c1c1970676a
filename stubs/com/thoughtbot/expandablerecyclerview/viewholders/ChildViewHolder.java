// Stand-in for com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder (thoughtbot
// expandablerecyclerview 1.4, not served by Maven Central): a child row.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder {
    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
