/*
 * Plays one audio message at a time with MediaPlayer, driven by the intent actions "start_play",
 * "seek_to" and "stop_audio" or by a headset-state extra. play() requests audio focus, prepares a
 * fresh player, optionally seeks, starts it, and reports on EventBus: loaded, then started, then
 * progress every 200 ms with Visualizer waveform bytes, and finally paused, completed or error.
 * Proximity callbacks switch outputMode between 0, which uses the voice-call stream when no
 * headset is connected, and 1; switching to 0 restarts the clip slightly before the current point.
 * stopPlayback tears down proximity listening, focus, the visualizer and the player. chatId,
 * playPosition and the previous* fields record which item is active, so a second start on the same
 * position acts as pause.
 */
package com.devlomi.fireapp.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.two3four.R;

import app.transfer.AudioUtils;
import app.transfer.CallNotificationBuilder;
import app.transfer.ProximitySensor;
import app.transfer.FileUtils;
import app.transfer.VersionUtils;

import java.io.IOException;

import events.AudioCompletedEvent;
import events.AudioErrorEvent;
import events.AudioLoadedEvent;
import events.AudioPausedEvent;
import events.AudioProgressEvent;
import events.AudioStartedEvent;

import org.greenrobot.eventbus.EventBus;

public class AudioService extends Service implements AudioManager.OnAudioFocusChangeListener, ProximitySensor.ProximityListener {

    /**
     * A new instance is created on each play(); released instances stay referenced, and
     * isPlaying() absorbs the IllegalStateException they throw.
     */
    MediaPlayer player;

    Handler handler = new Handler();
    String chatId;
    /**
     * previousChatId and previousPosition hold the ids of the last play() call, used to post a
     * pause for that item when another item replaces it.
     */
    String previousChatId;
    String url;
    int playPosition = -1;
    int previousPosition = -1;
    AudioManager audioManager;
    ProximitySensor proximityHelper;
    /**
     * Latest waveform capture from the visualizer, sent with every progress event; it keeps its
     * last value after the visualizer is released.
     */
    byte[] waveform;
    int headsetState = 0;
    /**
     * 1 is the default; onNear sets 0, and completion resets it to 1.
     */
    int outputMode = 1;
    private Visualizer visualizer;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    private void startForegroundNotification() {

        startForeground(-2, new CallNotificationBuilder(this).createForegroundNotification());

    }

    private void startProximityListening() {
        proximityHelper.startListening();
    }


    /**
     * All steps share one try block, so an exception at any step skips the steps after it,
     * including stopForeground. It does not remove progressRunnable; callers that need the
     * progress loop to stop do that themselves.
     */
    private void stopPlayback() {
        try {
            proximityHelper.stopListening();
            proximityHelper.releaseWakeLock();
            audioManager.abandonAudioFocus(this);
            releaseVisualizer();
            if (isPlaying())
                player.stop();

            player.reset();
            player.release();
            if (VersionUtils.needsForegroundService())
                stopForeground(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private int getCurrentPosition() {
        if (player != null) return player.getCurrentPosition();
        else return 0;
    }


    /**
     * Reposts itself every 200 ms until it is removed. If reading the position throws, the repost
     * is skipped, which ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                int currentPosition = getCurrentPosition();
                postProgress(chatId, playPosition, currentPosition, waveform);
                handler.postDelayed(this, 200);
            } catch (Exception e) {

            }
        }
    };


    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                //do nothing
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Ducking sets the volume index of the active stream to 30 rather than pausing.
                audioManager.setStreamVolume(getStreamType(outputMode, headsetState), 30, AudioManager.FLAG_PLAY_SOUND);
                break;

            // Both transient and permanent loss fully release the player and report a pause, so
            // resuming needs a new start_play.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS:
                stopPlayback();
                postPaused(chatId, playPosition);
                break;
        }
    }

    // Earpiece stream only when neither output mode nor headset asks for the music stream
    private int getStreamType(int outputMode, int headsetState) {
        if (outputMode != 0 || headsetState != 0)
            return AudioManager.STREAM_MUSIC;
        else return AudioManager.STREAM_VOICE_CALL;
    }

    private void postCompleted(String chatId, int position, int duration) {
        EventBus.getDefault().post(new AudioCompletedEvent(chatId, position, duration));
    }

    private void postError(String chatId, int position) {
        EventBus.getDefault().post(new AudioErrorEvent(chatId, position));
    }

    private void postPaused(String chatId, int position) {
        EventBus.getDefault().post(new AudioPausedEvent(chatId, position));
    }

    private void postStarted(String chatId, int position, int streamType) {
        EventBus.getDefault().post(new AudioStartedEvent(chatId, position, streamType));
    }

    private void postProgress(String chatId, int position, int progress, byte[] waveform) {
        EventBus.getDefault().post(new AudioProgressEvent(chatId, position, progress, waveform));
    }

    /**
     * After pausing, stopPlayback still releases the player, so a resume always goes back through
     * play() with the progress the caller supplies.
     */
    private void pausePlayback() {
        player.pause();
        postPaused(chatId, playPosition);
        setVisualizerEnabled(false);
        stopPlayback();
        handler.removeCallbacks(progressRunnable);


    }

    @Override
    public void onNear() {
        // Raising the phone to the ear switches outputMode to 0 and keeps the wake lock held while
        // playing.
        if (isPlaying()) {
            setOutputMode(0);
            proximityHelper.acquireWakeLock();
        }
    }

    /**
     * Moving away only stops and posts a pause through setOutputMode(1). It does not resume on the
     * speaker.
     */
    @Override
    public void onFar() {
        if (isPlaying()) setOutputMode(1);
    }

    /**
     * The field is only read by onAudioFocusChange. play() queries AudioUtils for the headset
     * state instead. A value of 0 (unplugged) while playing pauses playback.
     */
    public void setHeadsetState(int headsetState) {
        this.headsetState = headsetState;
        if (headsetState == 0 && isPlaying()) {
            pausePlayback();
        }
    }

    /**
     * Uses the largest capture size and half the maximum capture rate, with waveform capture only.
     * Any exception is swallowed, so playback continues without waveform data.
     */
    private void startVisualizer() {
        try {
            visualizer = new Visualizer(player.getAudioSessionId());
            visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
            visualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                                                  @Override
                                                  public void onWaveFormDataCapture(Visualizer visualizer, byte[] bytes,
                                                                                    int samplingRate) {
                                                      AudioService.this.waveform = bytes;

                                                  }

                                                  @Override
                                                  public void onFftDataCapture(Visualizer visualizer, byte[] bytes, int samplingRate) {

                                                  }
                                              }, Visualizer.getMaxCaptureRate() / 2,
                    true, false);
            setVisualizerEnabled(true);
        } catch (Exception e) {

        }


    }

    private void releaseVisualizer() {
        if (visualizer != null) {
            visualizer.release();
            visualizer = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Creating a player here gives isPlaying() and stopPlayback() an instance before the first
        // play().
        player = new MediaPlayer();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // This service is passed as the listener, so the sensor calls back into onNear and onFar.
        proximityHelper = new ProximitySensor(this, this);

    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressRunnable);
        if (player != null) {
            stopPlayback();
            // Nulling the field makes isPlaying() return false from here on.
            player = null;
        }

        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Actions are checked first. The headset extra is only read when the intent has no action.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();
            if (action.equals("start_play") && intent.getExtras() != null) {
                String id = intent.getStringExtra("id");
                String url = intent.getStringExtra("url");
                int pos = intent.getIntExtra("pos", 0);
                int progress = intent.getIntExtra("progress", 0);
                play(id, url, pos, progress, outputMode);
            } else if (action.equals("seek_to") && intent.getExtras() != null) {
                String id = intent.getStringExtra("id");
                int progress = intent.getIntExtra("progress", 0);
                seekTo(id, progress);
            } else if (action.equals("stop_audio")) {
                // stop_audio is ignored while outputMode is 0 (earpiece) or when no chat has been
                // played yet.
                if (chatId != null && outputMode != 0) {
                    postPaused(chatId, playPosition);
                    stopPlayback();
                }
            }

        } else if (intent != null && intent.hasExtra("headsetstate_changed")) {
            int headsetChanged = intent.getIntExtra("headsetstate_changed", 0);
            setHeadsetState(headsetChanged);
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed.
        return START_NOT_STICKY;
    }

    public boolean isPlaying() {
        boolean isPlaying = false;

        try {
            isPlaying = player != null && player.isPlaying();
        } catch (IllegalStateException ignore) {

        }
        return isPlaying;
    }

    /**
     * Example: calling play("c", u, 3, 0, 1) twice while the first call is still playing makes the
     * second call pause, because the position matches previousPosition. Only the position is
     * compared, not the chat id.
     */
    public void play(final String chatId, final String url, final int position, final int progress, final int outputMode) {
        this.chatId = chatId;
        this.url = url;
        this.playPosition = position;


        if (isPlaying() && position == previousPosition) {
            pausePlayback();
        } else {
            if (isPlaying()) {
                stopPlayback();
                // The pause is reported for the replaced item, using the ids from the previous
                // call.
                postPaused(previousChatId, previousPosition);
            }

            // The headset state is read fresh here rather than taken from the headsetState field.
            int headsetState = AudioUtils.isHeadsetConnected(audioManager) ? 1 : 0;
            int streamType = getStreamType(outputMode, headsetState);
            // If focus is denied, a toast is shown and nothing plays, but previousPosition and
            // previousChatId are still updated below.
            if (audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                if (FileUtils.isValidSource(url)) {
                    try {
                        // prepare() is synchronous, so this call blocks until the source is ready.
                        player = new MediaPlayer();
                        player.setAudioStreamType(streamType);
                        player.setDataSource(url);
                        player.prepare();
                        // Proximity switching only runs without a headset, since earpiece output
                        // is only chosen then.
                        if (!AudioUtils.isHeadsetConnected(audioManager)) {
                            startProximityListening();
                        }
                        postLoaded(this.chatId, position, player.getDuration());

                        // A progress of -1, or one equal to the duration, starts from the
                        // beginning. For example, progress 5000 on a 12000 ms clip starts 5 s in.
                        if (progress != -1 && progress != player.getDuration()) {
                            player.seekTo(progress);
                        }
                        player.start();

                        if (VersionUtils.needsForegroundService())
                            startForegroundNotification();

                        startVisualizer();
                        // The first progress event comes after 100 ms, then every 200 ms from
                        // progressRunnable.
                        handler.postDelayed(progressRunnable, 100);
                        postStarted(this.chatId, position, streamType);
                        setVisualizerEnabled(true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        postError(chatId, position);
                    }

                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            handler.removeCallbacks(progressRunnable);
                            postCompleted(AudioService.this.chatId, position, mp.getDuration());
                            setVisualizerEnabled(false);
                            stopPlayback();
                            // Resetting to 1 means the next clip uses the music stream unless the
                            // sensor reports near again.
                            AudioService.this.outputMode = 1;


                        }
                    });

                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            // Returning false lets MediaPlayer go on to call the completion
                            // listener as well.
                            postError(chatId, position);
                            stopPlayback();
                            return false;
                        }
                    });
                } else {
                    postError(chatId, position);
                }
            } else {
                Toast.makeText(this, R.string.media_player_error, Toast.LENGTH_SHORT).show();
            }

        }
        // These are recorded on every path, including pause, focus denial and invalid source.
        previousPosition = position;
        previousChatId = chatId;

    }

    private void postLoaded(String chatId, int position, int duration) {
        EventBus.getDefault().post(new AudioLoadedEvent(chatId, position, duration));
    }

    private void setVisualizerEnabled(boolean isEnable) {
        if (visualizer != null)
            visualizer.setEnabled(isEnable);
    }

    /**
     * Seeking is ignored unless the given chat is the current one and is playing.
     */
    public void seekTo(String chatId, int progress) {
        if (this.chatId != null && this.chatId.equals(chatId) && isPlaying()) {
            player.seekTo(progress);
        }
    }



    /**
     * Example: at 8200 ms, switching to 0 stops playback and replays from 8000 ms; switching to 1
     * just stops and posts a pause. stopPlayback first makes isPlaying() false, so play() does not
     * treat the same position as a pause toggle. Nothing happens if playback has stopped or the
     * mode is unchanged.
     */
    public void setOutputMode(int outputMode) {
        if (!isPlaying()) return;

        int progress = player.getCurrentPosition() - 200;

        if (this.outputMode != outputMode) {
            this.outputMode = outputMode;
            stopPlayback();
            if (outputMode == 1) {
                postPaused(chatId, playPosition);
            } else {
                play(chatId, url, playPosition, progress, this.outputMode);
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Stops playback when the app's task is removed from recents.
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }
}
