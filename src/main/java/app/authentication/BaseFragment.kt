package app.authentication

import android.content.Context
import androidx.fragment.app.Fragment

// Base fragment that exposes the hosting activity as an AuthListener
open class BaseFragment : Fragment() {

    // Safely access the listener
    var listener: AuthListener? = null
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The listener stays null when the host does not implement AuthListener.
        listener = context as? AuthListener
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // Override these if needed in child fragments
    open fun onLoadingStarted() {}
    open fun onLoadingEnded() {}
}
