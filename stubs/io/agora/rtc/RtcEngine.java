// Stand-in for Agora RTC's RtcEngine (io.agora.rtc, not served): a device's engine and the server's
// channels in one. Joining a channel succeeds and is reported through the engine's handler; users
// in the same channel of this process are told of each other's joins, leaves and stream mutes.
// No media is sent, captured or rendered.
package io.agora.rtc;

import android.content.Context;
import android.view.SurfaceView;

import io.agora.rtc.video.VideoCanvas;
import io.agora.rtc.video.VideoEncoderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RtcEngine {

    /** One user of a channel: the engine it joined through and its uid. */
    private static final class Member {
        final RtcEngine engine;
        final int uid;

        Member(RtcEngine engine, int uid) {
            this.engine = engine;
            this.uid = uid;
        }
    }

    /** The channels of this process, by name. */
    private static final Map<String, List<Member>> channels = new HashMap<>();

    private final IRtcEngineEventHandler handler;
    private final List<Member> joined = new ArrayList<>();
    private int connectionState = Constants.CONNECTION_STATE_DISCONNECTED;
    private boolean videoEnabled;
    private boolean videoMuted;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        return new RtcEngine(handler);
    }

    public static SurfaceView CreateRendererView(Context context) {
        return new SurfaceView(context);
    }

    public int getConnectionState() {
        return connectionState;
    }

    /** Joins [channelName] as [uid] (0 = any) and returns 0; every other user there is told. */
    public int joinChannel(String token, String channelName, String optionalInfo, int uid) {
        if (channelName == null || channelName.isEmpty()) return -2;
        Member me = new Member(this, uid);
        List<Member> others;
        synchronized (channels) {
            List<Member> members = channels.get(channelName);
            if (members == null) channels.put(channelName, members = new ArrayList<>());
            others = new ArrayList<>(members);
            members.add(me);
        }
        joined.add(me);
        connectionState = Constants.CONNECTION_STATE_CONNECTING;
        // These callbacks run on the caller's thread before joinChannel returns; Agora calls them
        // later on its own thread.
        handler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTING, 0);
        connectionState = Constants.CONNECTION_STATE_CONNECTED;
        handler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, Constants.CONNECTION_CHANGED_JOIN_SUCCESS);
        // A uid of 0 is reported as 0 here; Agora assigns a uid and reports that one.
        handler.onJoinChannelSuccess(channelName, uid, 0);
        for (Member other : others) {
            if (other.uid == uid) continue;
            handler.onUserJoined(other.uid, 0);
            other.engine.handler.onUserJoined(uid, 0);
            if (other.engine.videoEnabled && !other.engine.videoMuted)
                handler.onRemoteVideoStateChanged(other.uid, 2, 0, 0);
            if (videoEnabled && !videoMuted)
                other.engine.handler.onRemoteVideoStateChanged(uid, 2, 0, 0);
        }
        return 0;
    }

    /** Leaves every channel this engine joined; the users left there are told. */
    public int leaveChannel() {
        for (Member me : joined) {
            for (Member other : othersOf(me, true)) {
                other.engine.handler.onUserOffline(me.uid, Constants.USER_OFFLINE_QUIT);
            }
        }
        joined.clear();
        if (connectionState != Constants.CONNECTION_STATE_DISCONNECTED) {
            connectionState = Constants.CONNECTION_STATE_DISCONNECTED;
            handler.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, Constants.CONNECTION_CHANGED_LEAVE_CHANNEL);
        }
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        for (Member me : joined)
            for (Member other : othersOf(me, false)) other.engine.handler.onUserMuteAudio(me.uid, muted);
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        videoMuted = muted;
        for (Member me : joined)
            for (Member other : othersOf(me, false)) other.engine.handler.onUserMuteVideo(me.uid, muted);
        return 0;
    }

    public int enableVideo() {
        videoEnabled = true;
        for (Member me : joined)
            for (Member other : othersOf(me, false))
                other.engine.handler.onRemoteVideoStateChanged(me.uid, 2, 0, 0);
        return 0;
    }

    public int disableVideo() {
        videoEnabled = false;
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    public int stopPreview() {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }

    public int muteRemoteVideoStream(int uid, boolean muted) {
        return 0;
    }

    public int setVideoEncoderConfiguration(VideoEncoderConfiguration config) {
        return 0;
    }

    /** The other users of [me]'s channel; with [remove], [me] leaves it. */
    private static List<Member> othersOf(Member me, boolean remove) {
        List<Member> others = new ArrayList<>();
        synchronized (channels) {
            for (Map.Entry<String, List<Member>> channel : channels.entrySet()) {
                List<Member> members = channel.getValue();
                if (!members.contains(me)) continue;
                for (Member m : members) if (m != me && m.uid != me.uid) others.add(m);
                if (remove) members.remove(me);
            }
        }
        return others;
    }
}
