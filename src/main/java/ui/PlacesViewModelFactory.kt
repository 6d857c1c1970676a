package ui

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.devlomi.fireapp.placespicker.PlacesPickerViewModel

/**
 * Makes the place picker's view model for a screen: the context reaches the device's location,
 * and location updates stop when the owner is destroyed.
 */
class PlacesViewModelFactory(private val context: Context, private val owner: LifecycleOwner) :
    ViewModelProvider.Factory {
    /**
     * Builds a PlacesPickerViewModel whatever class is asked for, so use this factory only for
     * that view model. The application context keeps the screen out of the view model.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        PlacesPickerViewModel(context.applicationContext, owner) as T
}
