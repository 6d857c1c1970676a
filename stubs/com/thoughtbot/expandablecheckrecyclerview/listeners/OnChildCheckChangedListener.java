// Stand-in for com.thoughtbot.expandablecheckrecyclerview.listeners.OnChildCheckChangedListener
// (thoughtbot expandablecheckrecyclerview 1.4, not served by Maven Central): told when a child row
// is checked or unchecked.
package com.thoughtbot.expandablecheckrecyclerview.listeners;

import android.view.View;

public interface OnChildCheckChangedListener {
    void onChildCheckChanged(View view, boolean checked, int flatPos);
}
