package w4

import android.view.ActionMode

/**
 * A screen that starts a contextual action mode for one of its fragments.
 */
interface ActionModeHost {
    /**
     * The host starts the mode; the fragment only supplies the callback.
     */
    fun startActionModeFor(callback: ActionMode.Callback)
}
