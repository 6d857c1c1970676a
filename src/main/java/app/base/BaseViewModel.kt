package app.base

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import io.reactivex.disposables.CompositeDisposable

/**
 * A screen's model whose subscriptions end with it.
 */
open class BaseViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Subclasses add their subscriptions here, and all of them are disposed when the model is
     * cleared.
     */
    protected val disposables = CompositeDisposable()

    override fun onCleared() {
        super.onCleared()
        disposables.dispose()
    }
}
