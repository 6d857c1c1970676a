package events

import android.view.SurfaceView
import com.devlomi.fireapp.model.realms.FireCall

/**
 * What the calling screen asks of the calling service.
 */
abstract class CallStateEvent {
    class StartCall(val fireCall: FireCall, val inComing: Boolean) : CallStateEvent()
    /**
     * Events without data are single shared objects, while classes carry data for one event.
     */
    object HangUp : CallStateEvent()
    object SpeakerToggle : CallStateEvent()
    object MicToggle : CallStateEvent()
    object SwitchCamera : CallStateEvent()
    object VideoToggle : CallStateEvent()
    object AppForeground : CallStateEvent()
    object AppBackground : CallStateEvent()

    /** The screen has (or lost) the window focus: tones may play while it shows. */
    class SpeakerPending(val isSpeakerOn: Boolean) : CallStateEvent()
    object StopVibration : CallStateEvent()
    object Answer : CallStateEvent()
    object Reject : CallStateEvent()
    object SyncState : CallStateEvent()
    /**
     * This is the surface the screen made for the remote participant uid.
     */
    class RemoteViewCreated(val uid: Int, val surface: SurfaceView) : CallStateEvent()
}
