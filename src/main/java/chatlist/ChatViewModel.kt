package chatlist

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.devlomi.fireapp.model.realms.User

/**
 * The chat list's row actions, shared with the screen that hosts the list.
 */
class ChatViewModel : ViewModel() {
    private val action = MutableLiveData<Pair<Int, User>>()

    /**
     * The last row action and the chat's user, for the host screen to carry out.
     */
    val actions: LiveData<Pair<Int, User>>
        get() = action

    /**
     * setValue must run on the main thread. A newer action replaces one the host has not observed
     * yet, so only the latest reaches it.
     */
    fun handleAction(action: Int, user: User) {
        this.action.value = Pair(action, user)
    }
}
