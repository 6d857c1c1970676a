/*
 * Adds a shorter Activity alias for finishAndRemoveTask.
 */
package app.util

import android.app.Activity

fun Activity.finishAndRemove() {
    finishAndRemoveTask()
}
