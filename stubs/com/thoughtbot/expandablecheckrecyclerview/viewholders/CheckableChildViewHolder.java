// Stand-in for com.thoughtbot.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder
// (thoughtbot expandablecheckrecyclerview 1.4, not served by Maven Central): a child row with a
// Checkable view; a click toggles it and reports the new state.
package com.thoughtbot.expandablecheckrecyclerview.viewholders;

import android.view.View;
import android.widget.Checkable;

import com.thoughtbot.expandablecheckrecyclerview.listeners.OnChildCheckChangedListener;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;

public abstract class CheckableChildViewHolder extends ChildViewHolder implements View.OnClickListener {

    private OnChildCheckChangedListener listener;

    public CheckableChildViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
    }

    /** Shows the stored check state when the row is bound. */
    public void onBindViewHolder(int flatPos, boolean checked) {
        getCheckable().setChecked(checked);
    }

    public void setOnChildCheckedListener(OnChildCheckChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        Checkable checkable = getCheckable();
        checkable.toggle();
        if (listener != null) listener.onChildCheckChanged(v, checkable.isChecked(), getAdapterPosition());
    }

    public abstract Checkable getCheckable();
}
