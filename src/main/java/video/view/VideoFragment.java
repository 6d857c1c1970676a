/*
 * Plays a chat message's local video file in a VideoView with a play/pause button, seek bar and
 * current/total time labels. onCreateView binds the views, shows a frame of the video and the
 * message's stored duration, and wires the listeners. Two Handlers drive timing: progressHandler
 * reruns progressUpdater every 100 ms, and hideHandler hides the controls 2 s after playback
 * starts or a tap. The hosting context must implement VideoControlsListener, which hears every
 * show and hide. Leaving the page, through onPause or a false visibility hint, pauses or stops
 * playback and stores the position, which onResume seeks back to.
 */
package video.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.two3four.R;

import com.devlomi.fireapp.model.realms.Message;

import app.transfer.MessageDatabase;
import app.transfer.DimensionUtils;
import app.transfer.MediaUtils;
import app.transfer.MessageTypes;
import listeners.VideoControlsListener;

public class VideoFragment  extends Fragment {
    /**
     * Only ever carries hideControlsTask.
     */
    Handler hideHandler=new Handler();
    /**
     * Only ever carries progressUpdater.
     */
    Handler progressHandler=new Handler();
    /**
     * Path last started by playVideo; empty means no video is loaded, so the next play click must
     * call playVideo.
     */
    String currentPath="";
    /**
     * X position of the last ACTION_DOWN, compared on ACTION_UP to tell a tap from a drag.
     */
    float touchDownX = 0;
    VideoView videoView;
    SeekBar seekBar;
    ImageButton playButton;
    ImageView thumbnailView;
    TextView currentTimeView, totalTimeView;
    LinearLayout seekbarContainer;
   /**
    * Set by newInstance or found again in onAttach; onCreateView reads it without a null check.
    */
   Message message;
   VideoControlsListener controlsListener;
    /**
     * The context is cast to VideoControlsListener, so it must implement it. The message's ids go
     * into the arguments, so a fragment recreated by its FragmentManager finds the message again;
     * the listener is taken again from the activity it attaches to.
     */
    public static VideoFragment newInstance(final Context context, Message message) {

        VideoFragment f = new VideoFragment();
        // Sets the listener at once; onAttach sets it again from the context it attaches to.
        f.onAttachListener(context);
        f.setMessage(message);
        Bundle args = new Bundle();
        args.putString("messageId", message.getMessageId());
        args.putString("chatId", message.getChatId());
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        onAttachListener(context);
        // Looked up only when setMessage was not called, as when the fragment was recreated from
        // its arguments.
        if (message == null)
            message = MessageDatabase.getInstance().findMessage(requireArguments().getString("messageId"), requireArguments().getString("chatId"));
    }






    /**
     * getIdentifier returns 0 when the platform has no such dimen, which selects the 8dp fallback.
     */
    private int getNavigationBarHeight() {
        Resources resources = requireContext().getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        //devices without navigation bar return 8dp
        return (int) DimensionUtils.dpToPx(8,requireContext());
    }


    /**
     * The play button only fades to alpha 0 over 300 ms and keeps handling clicks; the seek bar
     * and labels are removed from layout.
     */
    private void hideControls() {
        playButton.animate().alpha(0).setDuration(300).start();
        seekBar.setVisibility(View.GONE);
        currentTimeView.setVisibility(View.GONE);
        totalTimeView.setVisibility(View.GONE);
         controlsListener.onHideControls();
        controlsHidden=true;
    }

    /**
     * Read by hideControlsTask and the touch listener to decide between hiding and showing.
     */
    private boolean controlsHidden = false;

    /**
     * currentPath is kept, so the next click on play goes to resumeVideo.
     */
    private void pauseVideo() {


        videoView.pause();

        playButton.setImageResource(R.drawable.ic_play_arrow);

    }

    /**
     * Setting the URI loads the file again; onPrepared then sets the seek bar's maximum from the
     * real duration.
     */
    private void playVideo(String localPath) {
        videoView.requestFocus();
        videoView.setVideoURI(Uri.parse(localPath));
        thumbnailView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {


                // Duration is in milliseconds, so a 65000 ms video gives a seek bar max of 65000
                // and progress equals position in ms.
                int duration = videoView.getDuration();

                //initialize seekbar
                seekBar.setMax(duration);
                totalTimeView.setText(MessageTypes.formatDuration(duration) + "");
            }
        });
        videoView.start();
        playButton.setImageResource(R.drawable.ic_pause);
        scheduleProgressUpdates();
        scheduleHide();
        // Recorded last; the click handler compares it to the message path to pick pause or resume
        // next time.
        currentPath = localPath;
    }

    /**
     * Continues from the player's current position without setting the URI again.
     */
    private void resumeVideo() {
        videoView.start();
        playButton.setImageResource(R.drawable.ic_pause);
        thumbnailView.setVisibility(View.GONE);
        videoView.setVisibility(View.VISIBLE);
        // onPause removes the progress updates; removed first so only one update loop runs.
        progressHandler.removeCallbacks(progressUpdater);
        scheduleProgressUpdates();
        scheduleHide();
    }

    /**
     * This page's saved position; -1 means nothing saved.
     */
    private int savedPosition = -1;

    /**
     * Several calls can queue several posts; the first to run removes the rest.
     */
    private void scheduleHide() {
        hideHandler.postDelayed(hideControlsTask, 2000);
    }


    /**
     * Reverses hideControls and tells the listener.
     */
    private void showControls() {
        playButton.animate().alpha(1).setDuration(300).start();
        seekBar.setVisibility(View.VISIBLE);
        currentTimeView.setVisibility(View.VISIBLE);
        totalTimeView.setVisibility(View.VISIBLE);
         controlsListener.onShowControls();
        controlsHidden = false;
    }




    /**
     * suspend releases the player; clearing currentPath sends the next play click through
     * playVideo to load the file again.
     */
    private void stopVideo() {
        playButton.setImageResource(R.drawable.ic_play_arrow);
        currentPath = "";
        if (videoView != null) {
            videoView.suspend();
        }
    }




    /**
     * Reposts itself every 100 ms until removed, so scheduling it twice gives two loops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // A position of 12345 ms sets progress 12345 on a max equal to the duration.
            seekBar.setProgress(videoView.getCurrentPosition());
            currentTimeView.setText(MessageTypes.formatDuration(videoView.getCurrentPosition()) + "");
            progressHandler.postDelayed(this, 100);
        }
    };

    private void scheduleProgressUpdates() {

        progressHandler.postDelayed(progressUpdater, 100);
    }

    /**
     * Hides only while playing and not already hidden, so a paused video keeps its controls;
     * removeCallbacks then drops any other queued copy.
     */
    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            if (videoView.isPlaying() && !controlsHidden) {
                hideControls();
            }
            hideHandler.removeCallbacks(this);

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_video_view, container, false);
        videoView = view.findViewById(R.id.video_view);
        seekBar = view.findViewById(R.id.seekbar_video);

        playButton = view.findViewById(R.id.btn_play_video);
        thumbnailView = view.findViewById(R.id.image_thumb);
        currentTimeView = view.findViewById(R.id.tv_seekbar_current);
        totalTimeView = view.findViewById(R.id.tv_seekbar_total);
        seekbarContainer = view.findViewById(R.id.seekbar_container);
        // The cast requires the container's parent to be a RelativeLayout; the bottom margin lifts
        // it by the navigation bar height.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) seekbarContainer.getLayoutParams();
        layoutParams.bottomMargin = getNavigationBarHeight();
        seekbarContainer.setLayoutParams(layoutParams);

        // Captured once per view; compared with currentPath on each click.
        final String localPath = message.getLocalPath();

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playing this path pauses; same path but not playing resumes; any other
                // currentPath, including empty after stopVideo or at start, loads it afresh.
                if (videoView.isPlaying() && localPath.equals(currentPath)) pauseVideo();
                else {
                    if (localPath.equals(currentPath)) {
                        resumeVideo();
                    } else {
                        playVideo(message.getLocalPath());
                    }
                }

            }
        });

        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(event.getAction()==MotionEvent.ACTION_DOWN) touchDownX = event.getX();
                    else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Only an UP at exactly the same x counts as a tap, so a move from 100.0 to
                    // 101.5 toggles nothing.
                    if (touchDownX == event.getX()) {
                        // Queued on every tap, even while paused; hideControlsTask checks the
                        // state when it runs.
                        scheduleHide();

                    // Taps toggle controls only during playback.
                    if (videoView.isPlaying()){
                        if (controlsHidden) {
                            showControls();
                            scheduleHide();
                        } else {
                            hideControls();
                            //cancel the pending auto-hide
                            hideHandler.removeCallbacks(hideControlsTask);
                        }
                    }
                    }
                }

                // Consuming every event keeps the ACTION_UP coming after the ACTION_DOWN.
                return true;
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the updater so it does not move the thumb while the user drags it.
                progressHandler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                progressHandler.removeCallbacks(progressUpdater);
                // Progress is in milliseconds because the max is the duration, so it goes to
                // seekTo directly.
                videoView.seekTo(seekBar.getProgress());
                scheduleProgressUpdates();

            }
        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
               showControls();
                // currentPath stays set, so the next click goes to resumeVideo.
                playButton.setImageResource(R.drawable.ic_play_arrow);
            }
        });


        // Shown until playVideo or resumeVideo hides it.
        Bitmap thumbnail = MediaUtils.getVideoFrame(localPath);
        thumbnailView.setImageBitmap(thumbnail);
        // Stored duration is shown until onPrepared replaces it with the player's own.
        totalTimeView.setText(MessageTypes.formatDuration(message.getMediaDuration()));

        return view;
    }

    public void onAttachListener(Context context){
        // Throws ClassCastException if the context does not implement VideoControlsListener.
        controlsListener=(VideoControlsListener) context;
    }

    public void setMessage(Message message) {
        this.message = message;
    }


    @Override
    public void onPause() {
        super.onPause();
        pauseVideo();
        showControls();
        // A position of 0 does not overwrite a position saved earlier.
        if(videoView!=null && videoView.getCurrentPosition()!=0)
        savedPosition = videoView.getCurrentPosition();
        // Progress updates stop while paused; resumeVideo schedules them again.
        progressHandler.removeCallbacks(progressUpdater);
        System.out.println("ONPause ");

    }

    /**
     * when called with false, stops the video, remembers its position and shows the controls again
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (!isVisibleToUser) {

            if(videoView!=null) {
                // Recorded before stopVideo releases the player, so onResume can seek back when
                // the fragment returns.
                savedPosition = videoView.getCurrentPosition();
                stopVideo();
                showControls();
            }
        }
        // Runs for true and false alike, so any visibility change stops progress updates.
        if (progressHandler != null && progressUpdater != null) {
            progressHandler.removeCallbacks(progressUpdater);
        }

    }


    @Override
    public void onResume() {
        super.onResume();

        // -1 means nothing saved; a saved 30000 seeks to 30 s without starting playback.
        if (videoView != null && savedPosition != -1) {
            videoView.seekTo(savedPosition);
        }
    }
}
