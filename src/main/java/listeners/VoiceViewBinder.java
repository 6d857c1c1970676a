package listeners;

import androidx.lifecycle.LiveData;

import java.util.Map;

import models.MessageState;

/**
 * A voice or audio row that takes the screen's seek listener and the playback states of the chat's
 * messages (keyed by message id). Java, so that rows with non-null and nullable parameters both
 * override it.
 */
public interface VoiceViewBinder {
    void setVoiceListener(VoiceSeekListener voiceListener);

    /**
     * The map is keyed by message id. A row whose message has no entry has no playback state yet.
     */
    void setStateLiveData(LiveData<Map<String, MessageState>> stateLiveData);
}
