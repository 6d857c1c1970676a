/*
 * Holds chat-screen UI state as LiveData: the selected messages, a progress number per message id,
 * and a MessageState per message id with a playing flag, position, position text, wave bytes and
 * length. Each setter changes a private mutable map or list and then assigns that same object to
 * its LiveData, so observers get the current collection on every change. The setters use setValue,
 * which LiveData only allows on the main thread.
 */
package app.chat.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.devlomi.fireapp.model.realms.Message
import app.transfer.MessageTypes
import app.types.MediaTypes
import models.MessageState

class ChatViewModel : ViewModel() {

    private val _selection = MutableLiveData<List<Message>>()
    val selection: LiveData<List<Message>> = _selection

    private val _progress = MutableLiveData<Map<String, Int>>()
    val progress: LiveData<Map<String, Int>> = _progress

    private val _messageState = MutableLiveData<Map<String, MessageState>>()
    val messageStates: LiveData<Map<String, MessageState>> = _messageState

    /**
     * Backing list for both selection and selectedMessages; selectedMessages is a read-only view
     * of this same list, so it reflects later toggles.
     */
    private val _selectedMessages = arrayListOf<Message>()
    val selectedMessages: List<Message> = _selectedMessages

    private val progressMap = mutableMapOf<String, Int>()
    private val messageStateMap = mutableMapOf<String, MessageState>()

    /**
     * Returns the stored state, or a new default one that is not put in the map, which is why
     * every caller writes the state back afterwards.
     */
    private fun getMessageState(id: String): MessageState {
        return messageStateMap.getOrElse(id) { MessageState() }
    }

    fun setPlaying(messageId: String, isPlaying: Boolean) {
        val state = getMessageState(messageId)
        state.isPlaying = isPlaying
        // The position is copied from the stored state, which is -1 when no state has been stored
        // for this id yet.
        state.progress = getMessageProgress(messageId)
        messageStateMap[messageId] = state
        _messageState.value = messageStateMap
    }

    fun setProgressAndWave(messageId: String, progress: Int, waveData: ByteArray?) {
        val state = getMessageState(messageId)
        state.progress = progress
        // A null waveData keeps whatever bytes were stored before, while the position and its text are
        // still overwritten.
        if (waveData != null) {
            state.waveData = waveData
        }
        state.text = MessageTypes.formatDuration(progress)
        messageStateMap[messageId] = state
        _messageState.value = messageStateMap
    }

    fun clearSelectedMessages() {
        _selectedMessages.clear()
        _selection.value = _selectedMessages
    }

    fun getMessageProgress(id: String): Int {
        val state = messageStateMap[id]
        // Returns the playback position, not a value from progressMap. Unknown ids give -1.
        return state?.progress ?: -1
    }

    fun hasSelectedMedia(): Boolean {
        // True when at least one selected message has a type that MediaTypes counts as media; an
        // empty selection gives false.
        return selectedMessages.filter { MediaTypes.isMediaType(it.type) }.isNotEmpty()
    }

    fun toggleSelection(position: Int, message: Message) {
        // Membership uses Message equality, so a second toggle with an equal message removes it.
        if (_selectedMessages.contains(message))
            _selectedMessages.remove(message)
        else
            _selectedMessages.add(message)
        // Publishes the selected items through selection.
        _selection.value = _selectedMessages
    }

    fun setProgress(messageId: String, progress: Int) {
        // progressMap is kept apart from messageStateMap, so this never changes what
        // getMessageProgress returns.
        progressMap.put(messageId, progress)
        _progress.value = progressMap
    }

    fun removeProgress(messageId: String) {
        // Removing an unknown id still reassigns the LiveData and notifies observers.
        progressMap.remove(messageId)
        _progress.value = progressMap
    }

    fun setMessageProgress(messageId: String, progress: Int) {
        val state = getMessageState(messageId)
        // Setting the position always clears the playing flag.
        state.isPlaying = false
        state.progress = progress
        state.text = MessageTypes.formatDuration(progress)
        messageStateMap[messageId] = state
        _messageState.value = messageStateMap
    }

    fun setMessageLength(messageId: String, length: Int) {
        val state = getMessageState(messageId)
        // Only max changes; the position, playing flag and text stay as stored, or default for a
        // new id.
        state.max = length
        messageStateMap[messageId] = state
        _messageState.value = messageStateMap
    }

}
