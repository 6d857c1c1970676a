package app.resources

import com.two3four.R

/**
 * The views of the lock screen's layout.
 */
object ViewIds {
    /**
     * Each id must exist in the lock screen layout, or the lookup finds no view.
     */
    val btnRetry = R.id.btn_retry
    val statusText = R.id.status_text
    val progressBar = R.id.progress_bar
    val icon = R.id.icon
}
