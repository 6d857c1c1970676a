// Stand-in for Agora RTC's IRtcEngineEventHandler (io.agora.rtc, not served): the engine's
// callbacks, empty unless overridden.
package io.agora.rtc;

/**
 * Declares only these callbacks; Agora's handler has many more, such as onError and
 * onLeaveChannel.
 */
public abstract class IRtcEngineEventHandler {
    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onConnectionStateChanged(int state, int reason) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onUserMuteAudio(int uid, boolean muted) {
    }

    public void onUserMuteVideo(int uid, boolean muted) {
    }

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
    }

    public void onFirstRemoteVideoFrame(int uid, int width, int height, int elapsed) {
    }
}
