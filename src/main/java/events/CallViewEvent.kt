package events

import android.view.SurfaceView
import call.CallEndReason
import calls.CallState

/**
 * What the calling service tells the calling screen (posted on EventBus).
 */
abstract class CallViewEvent {
    /**
     * Objects carry no data and are shared; classes carry one event's data.
     */
    object HideSpeakerActive : CallViewEvent()
    object ShowSpeakerActive : CallViewEvent()

    /** The call's duration so far, in seconds. */
    class StatusText(val statusCode: Long) : CallViewEvent()
    object ShowVoiceCallLayout : CallViewEvent()
    object ShowVideoCallLayout : CallViewEvent()

    /** Whether the microphone button shows as active (the microphone is muted). */
    class MicActive(val isActive: Boolean) : CallViewEvent()
    class RenderRemoteVideo(val uid: Int) : CallViewEvent()
    class RemoveRemoteVideo(val uid: Int) : CallViewEvent()
    /**
     * This is posted with the uid of a remote participant whose video state changed.
     */
    class RemoteVideoState(val uid: Int, val removedFromGrid: Boolean) : CallViewEvent()
    object ShowLocalVideo : CallViewEvent()
    class CallStatusChanged(val state: CallState) : CallViewEvent()
    object SilenceAndShowHangup : CallViewEvent()
    class FinishCall(val reason: CallEndReason) : CallViewEvent()
    object CallAnswered : CallViewEvent()
    object HideRemoteView : CallViewEvent()
    object ShowHangupOnly : CallViewEvent()
    /**
     * The view is for participant uid, as CallingGridLayout keys its cells.
     */
    class AddRemoteView(val uid: Int, val view: SurfaceView) : CallViewEvent()
}
