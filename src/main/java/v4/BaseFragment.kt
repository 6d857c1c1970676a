package v4

import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdView
import io.reactivex.disposables.CompositeDisposable

/**
 * A home tab: an optional banner ad, subscriptions that end with the tab, and the search query of
 * the home screen.
 */
abstract class BaseFragment : Fragment() {
    abstract fun getAdView(): AdView?

    abstract fun setAdView(adView: AdView?)

    abstract fun isAdEnabled(): Boolean

    abstract fun getDisposables(): CompositeDisposable

    /**
     * The home screen's search query changed; null or empty shows everything.
     */
    open fun onQueryChanged(query: String?) {
    }

    /**
     * Shows the banner when ads are enabled for this tab, and hides it otherwise.
     */
    fun loadAd(adView: AdView?) {
        // A null view is skipped. GONE rather than INVISIBLE, so a disabled banner takes no space
        // in the layout.
        adView?.visibility = if (isAdEnabled()) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Subscriptions end with the fragment. Anything added to the set after it is disposed is
        // disposed at once.
        getDisposables().dispose()
    }
}
