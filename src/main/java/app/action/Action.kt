package app.action

import android.content.Intent

/**
 * What the home screen's model passes on to its tabs.
 */
sealed class Action {
    /** A result that reached the home screen. */
    class ActivityResult(val requestCode: Int, val resultCode: Int, val data: Intent) : Action()

    /** Something changed; the tabs refresh. */
    class Default : Action()
}
