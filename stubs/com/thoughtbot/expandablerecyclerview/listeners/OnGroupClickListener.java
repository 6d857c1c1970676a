// Stand-in for com.thoughtbot.expandablerecyclerview.listeners.OnGroupClickListener (thoughtbot
// expandablerecyclerview 1.4, not served by Maven Central): told when a group row is clicked.
package com.thoughtbot.expandablerecyclerview.listeners;

public interface OnGroupClickListener {
    /** @return true if the group is expanded after the click */
    boolean onGroupClick(int flatPos);
}
