/*
 * Plays one user's statuses as a timed story sequence: images, videos and text statuses are shown
 * one at a time while a segmented progress bar advances, and taps on the left and right zones step
 * back or forward. onCreate loads the statuses from the local database (by status id when one
 * arrives in the intent, otherwise the user's filtered list), builds per-status durations and
 * shows index 0, after which the progress bar's onNext/onPrev callbacks move currentIndex and call
 * showStatus, and onComplete closes the screen. Download, Glide, video-prepare and seen-by
 * callbacks read currentIndex when they fire; the download and seen-by results are applied only if
 * their status id still matches the status at that index. The owner sees a seen-by bottom sheet
 * and other viewers a reply sheet backed by MessageBox; expanding either sheet pauses the story
 * and collapsing it resumes. A pull-down gesture slides and fades the screen and finishes it once
 * progress reaches 0.2.
 */
package com.devlomi.fireapp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.aghajari.emojiview.view.AXEmojiTextView;
import com.devlomi.fireapp.model.realms.Message;
import com.devlomi.fireapp.model.realms.Status;
import com.devlomi.fireapp.model.realms.TextStatus;
import com.devlomi.fireapp.model.realms.User;
import com.devlomi.fireapp.model.realms.UserTimestamp;
import com.devlomi.fireapp.utils.MyApp;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.bumptech.glide.Glide;
import androidx.core.content.ContextCompat;
import com.devlomi.fireapp.model.realms.UserStatuses;
import com.two3four.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.adapters.SeenByAdapter;
import app.adapters.StatusListener;
import app.base.BaseActivity;
import app.chat.MessageBox;
import kotlin.Pair;
import app.firebase.FireManager;
import app.firebase.StatusRepository;
import keyboard.KeyboardObserver;
import keyboard.KeyboardUtils;
import keyboard.KeyboardHeightObserver;
import keyboard.TypingHelper;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import me.zhanghai.android.systemuihelper.SystemUiHelper;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.target.Target;
import app.transfer.AssetFonts;
import app.transfer.MessageDatabase;
import app.transfer.DimensionUtils;
import app.transfer.FileGenerator;
import app.transfer.MediaUtils;
import app.transfer.Prefs;
import app.transfer.StatusTypeMapper;
import app.transfer.FileUtils;
import app.transfer.TimeFormatter;

import io.realm.OrderedRealmCollection;

import java.io.File;
import java.util.List;

import jp.shts.android.storiesprogressview.StoriesProgressView;

import ooo.oxo.library.widget.PullBackLayout;

/**
 * Acts as its own listener for the progress bar (next/prev/complete), the pull-to-dismiss layout,
 * and keyboard height changes, so all of these callbacks share currentIndex and the view fields
 * below.
 */
public class ViewStatusActivity extends BaseActivity implements StoriesProgressView.StoriesListener, PullBackLayout.Callback, StatusListener, KeyboardHeightObserver {
    //UI
    private StoriesProgressView storiesView;
    private ImageView imageView;
    private VideoView videoView;
    private CircleImageView profileImage;
    private TextView tvUsername;
    private TextView tvStatusTime;
    private ImageButton backButton;
    private ConstraintLayout rootConstraint;
    private CoordinatorLayout rootLayout;
    private TextView tvStatus;
    private RecyclerView seenByRecycler;
    private ProgressBar progressBar;
    private SeenByAdapter seenByAdapter;
    private TextView seenCountText;
    private ImageView arrowUp;
    private ImageView replyArrowUp;
    private LinearLayout typingLayout;
    private com.aghajari.emojiview.view.AXEmojiEditText messageInput;
    private MessageBox messageBox;
    private LinearLayout seenBySheet;
    private LinearLayout replySheet;
    //quoted message
    private FrameLayout quotedFrame;
    private View quotedColorBar;
    private AXEmojiTextView quotedName;
    private AXEmojiTextView quotedText;
    private ImageView quotedThumb;
    private ImageView cancelQuoteButton;
    private View replyDimView;
    /**
     * Created and hidden in onCreate, then hidden again on every keyboard visibility change so the
     * status bar stays hidden while typing a reply.
     */
    SystemUiHelper systemUiHelper;

    //misc
    BottomSheetBehavior seenByBehavior;
    BottomSheetBehavior replyBehavior;
    /**
     * Never null or empty after onCreate passes its early-exit check; every index into it goes
     * through isValidIndex.
     */
    OrderedRealmCollection<Status> statuses;
    /**
     * Replaced on each showStatus with the local seen-by records of the status being shown, then
     * handed to a fresh SeenByAdapter.
     */
    OrderedRealmCollection<UserTimestamp> seenByList;
    /**
     * Cursor into statuses for the status on screen; changed only by onNext and onPrev, each of
     * which checks bounds before moving.
     */
    int currentIndex = 0;
    /**
     * Written by pauseStory and read by resumeStory to measure how long the finger was held down.
     */
    long pausedAt = 0;//STORY PAUSING
    long resumeDelay = 500;//holding longer than this does not count as a tap
    private StatusRepository statusRepository = new StatusRepository();
    User statusUser;
    /**
     * Stays 0 until the one-shot layout listener from measureTypingLayout records the measured
     * height; the keyboard offset uses it.
     */
    private int typingLayoutHeight = 0;
    TypingHelper typingHelper;


    /**
     * uid of the user whose statuses are shown
     */
    String userId;
    /**
     * status id passed in the intent, may be null
     */
    String statusId;

    /**
     * ONLY for text status
     */
    private void applyTextStatus(TextStatus textStatus) {
        // A failure at any step (for example Color.parseColor rejecting the stored colour string)
        // skips the rest of the block and leaves the background black.
        try {
            String backgroundColor = textStatus.getBackgroundColor();
            rootConstraint.setBackgroundColor(Color.parseColor(backgroundColor));
            String fontName = textStatus.getFontName();

            // The font is looked up under the assets "fonts/" folder only when AssetFonts reports
            // it; otherwise the text view keeps its current typeface.
            boolean fontAvailable = AssetFonts.isFontAvailable(fontName);
            if (fontAvailable) {
                Typeface typeface = Typeface.createFromAsset(getAssets(), "fonts/" + fontName);
                tvStatus.setTypeface(typeface);
            }

            tvStatus.setText(textStatus.getText());
            // Text needs no loading, so the progress segment for this index starts as soon as the
            // text is set.
            storiesView.start(currentIndex);
        } catch (Exception e) {
            //if cannot load it for any reason, fallback to Black background
            rootConstraint.setBackgroundColor(Color.BLACK);

        }
    }

    /**
     * Used only for video statuses: a valid local file plays directly, otherwise the file is
     * downloaded first and played from onStatusFileReady.
     */
    private void showStatusMedia(Status status) {

        //try to see if it it available in local storage
        if (status.getLocalPath() != null && FileUtils.isValidPath(status.getLocalPath())) {

            //show local file
            playVideo(status.getLocalPath());

        } else {
            //it is not available locally ,download and show it
            loadStatusMedia(status);
        }
    }

    /**
     * Pauses both the progress bar and, for a playing video, the VideoView, and stamps the time so
     * resumeStory can tell a tap from a hold.
     */
    private void pauseStory() {
        pausedAt = System.currentTimeMillis();

        storiesView.pause();
        Status status = statuses.get(currentIndex);
        // Image and text statuses only need the progress bar paused.
        if (status.getType() == Status.TYPE_VIDEO && videoView.isPlaying())
            videoView.pause();
    }


    /**
     * The listeners are attached on every call because onNext() and onPrev() clear them when switching
     * status.
     */
    private void playVideo(String path) {
        // Playback does not start here; preparedListener starts both the video and the progress
        // segment once the media is prepared, so the bar does not run ahead of a slow load.
        videoView.requestFocus();
        videoView.setVideoURI(Uri.parse(path));
        videoView.setVisibility(View.VISIBLE);
        videoView.setOnPreparedListener(preparedListener);
        videoView.setOnErrorListener(errorListener);
    }

    /**
     * Resumes the video (if paused) and the progress bar, then reports whether the press lasted
     * longer than resumeDelay; onStoryTouch returns this value so a long hold consumes the touch
     * and suppresses the skip/reverse click.
     */
    private boolean resumeStory() {

        long now = System.currentTimeMillis();

        Status status = statuses.get(currentIndex);
        if (status.getType() == Status.TYPE_VIDEO && !videoView.isPlaying())
            videoView.start();


        storiesView.resume();


        // Example: down at 1000 ms, up at 1300 ms gives 300, not above 500, so false and the click
        // still fires; up at 1800 ms gives 800, so true and the click is swallowed.
        return resumeDelay < now - pausedAt;
    }

    /**
     * Shared end of every successful send. It hides the keyboard and collapses the reply sheet
     * (the box closes the emoji popup).
     */
    private void onMessageSent() {
        // Called through the MessageBox host after a reply is sent; collapsing the reply sheet
        // also triggers the sheet callback that resumes the story.
        Toast.makeText(this, R.string.sending_reply, Toast.LENGTH_SHORT).show();
        KeyboardUtils.hideKeyboard(this, messageInput);
        replyBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /**
     * try to download it ,save it , then show it in the Video view to the user
     */

    private void loadStatusMedia(Status status) {
        // The target file is named from the status id and type, and the download subscription is
        // added to the activity's disposables; a failed download is ignored, leaving the
        // placeholder and spinner on screen.
        File file = FileGenerator.generateStatusFile(status.getStatusId(), status.getType());
        getDisposables()
                .add(statusRepository.downloadStatusFile(status.getStatusId(), status.getContent(), file)
                        .subscribe( //if downloaded
                                path -> onStatusFileReady(status, path),
                                throwable -> ignoreLoadError(throwable)));

    }

    /**
     * called when file downloaded and saved
     * before showing it to the user
     * check if the status still showing to the same user
     */
    private void onStatusFileReady(Status status, String path) {


        // The download may finish after the user moved on, so the result is used only if the
        // status at currentIndex still has the downloaded status's id.
        if (!isValidIndex(currentIndex)) return;
        Status currentStatus = statuses.get(currentIndex);

        if (currentStatus != null) {
            if (status.getStatusId().equals(currentStatus.getStatusId())) {
                if (path != null) {
                    playVideo(path);
                }
            }
        }
    }

    /**
     * Builds one duration per status in list order for the progress bar: images 7000 ms, text 6000
     * ms, and any other type the duration stored on the status.
     */
    private long[] buildDurations() {
        long[] storiesDuration = new long[statuses.size()];
        for (int i = 0; i < statuses.size(); i++) {
            Status status = statuses.get(i);
            if (status.getType() == Status.TYPE_IMAGE) {
                //show image status for 7 seconds
                storiesDuration[i] = 7 * 1000;
            } else if (status.getType() == Status.TYPE_TEXT) {
                //show text status for 6 seconds
                storiesDuration[i] = 6 * 1000;
            } else {

                // Example: an image, a video with a stored 12000 ms duration and a text status
                // give [7000, 12000, 6000].
                storiesDuration[i] = status.getDuration();
            }
        }
        return storiesDuration;
    }

    /**
     * convert the current status into a message that the reply quotes
     */

    private Message currentStatusMessage() {
        // Returns null when the index is out of range; otherwise the current status is converted
        // to a Message attributed to userId so MessageBox can quote it in the reply.
        if (!isValidIndex(currentIndex))
            return null;
        else
            return Status.statusToMessage(statuses.get(currentIndex), userId);
    }

    /**
     * The typing bar's height is only known after layout, so a global layout listener reads it
     * once and removes itself to avoid running on every later layout pass.
     */
    private void measureTypingLayout() {
        typingLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                typingLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                typingLayoutHeight = typingLayout.getMeasuredHeight();
            }
        });
    }

    private void applyQuotedColors() {
        quotedFrame.setBackgroundColor(ContextCompat.getColor(this, R.color.quoted_sent_background_color));
        quotedName.setTextColor(ContextCompat.getColor(this, R.color.quoted_sent_text_color));
        quotedColorBar.setBackgroundColor(ContextCompat.getColor(this, R.color.quoted_sent_quoted_color));
        cancelQuoteButton.setColorFilter(ContextCompat.getColor(this, R.color.quoted_cancel_color), PorterDuff.Mode.SRC_IN);
    }

    private void showTimestamp(long timestamp) {
        tvStatusTime.setText(TimeFormatter.getStatusTime(timestamp));
    }

    /**
     * The status owner's thumbnail is loaded with Glide; when the owner is the signed-in user the
     * localized "you" string replaces the name.
     */
    private void showUser(User user) {
        Glide.with(this).load(user.getThumbImg()).into(profileImage);
        if (user.getUid().equals(FireManager.getUid()))
            tvUsername.setText(getResources().getString(R.string.you));
        else
            tvUsername.setText(user.getProperUserName());
    }

    /**
     * Both sheets follow the same rule: expanded pauses the story, collapsed resumes it, with the
     * arrow icon rotated 180 degrees while open.
     */
    private void setupBottomSheets() {
        seenByBehavior = BottomSheetBehavior.from(seenBySheet);
        seenByBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float slideOffset) {

            }

            @Override
            public void onStateChanged(View view, int newState) {

                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:

                        arrowUp.animate().rotation(0).setDuration(200).start();
                        seenByRecycler.animate().translationY(0).start();
                        resumeStory();

                        break;

                    case BottomSheetBehavior.STATE_EXPANDED:
                        // While the seen-by sheet is open the list is lifted by 50 dp.
                        seenByRecycler.animate().translationY(-DimensionUtils.dpToPx(50f, MyApp.context())).start();
                        arrowUp.animate().rotation(180).setDuration(200).start();
                        pauseStory();


                        break;


                }
            }
        });

        // Collapsing the reply sheet also hides the soft keyboard and removes the dim overlay
        // shown behind the open sheet.
        replyBehavior = BottomSheetBehavior.from(replySheet);
        replyBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onSlide(View view, float slideOffset) {

            }

            @Override
            public void onStateChanged(View view, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        KeyboardUtils.hideKeyboardFromView(ViewStatusActivity.this, view);
                        replyArrowUp.animate().rotation(0).setDuration(200).start();
                        replyDimView.setVisibility(View.GONE);
                        resumeStory();


                        break;

                    case BottomSheetBehavior.STATE_EXPANDED:
                        replyArrowUp.animate().rotation(180).setDuration(200).start();
                        replyDimView.setVisibility(View.VISIBLE);
                        pauseStory();


                        break;
                }
            }
        });

    }

    /**
     * A new adapter is bound to the local seenByList for each shown status; the remote seen-by
     * fetch that follows only updates the count text, via onSeenByLoaded.
     */
    private void setupSeenBy(Status status) {
        seenByAdapter = new SeenByAdapter(seenByList, this);

        seenByRecycler.setLayoutManager(new LinearLayoutManager(this));
        seenByRecycler.setAdapter(seenByAdapter);


        //get timestamps
        getDisposables().add(statusRepository.getStatusSeenBy(status.getStatusId())
                .subscribe(pair -> onSeenByLoaded(pair),
                        throwable -> onSeenByError(throwable)));

    }

    /**
     * start() is posted to the root layout's message queue so it runs after onCreate returns
     * rather than during it.
     */
    private void setupTypingHelper() {
        typingHelper = new TypingHelper(this);

        rootLayout.post(new Runnable() {
            @Override
            public void run() {
                typingHelper.start();
            }
        });
    }

    /**
     * Fills the quoted-message preview in the reply sheet from the current status: owner name,
     * status text, optional thumbnail and a type icon.
     */
    private void showQuotedMessage() {
        if (!isValidIndex(currentIndex))
            return;

        cancelQuoteButton.setVisibility(View.VISIBLE);
        Status status = statuses.get(currentIndex);
        quotedName.setText(statusUser.getProperUserName());
        quotedText.setText(StatusTypeMapper.INSTANCE.getStatusText(status));


        if (status.getThumbImg() != null) {
            quotedThumb.setVisibility(View.VISIBLE);
            Glide.with(this)
                    .load(status.getThumbImg())
                    .into(quotedThumb);

        } else {
            quotedThumb.setVisibility(View.GONE);
        }


        // Text statuses, and types for which the mapper returns -1, get no leading icon, and any
        // icon left from the previous status is cleared.
        if (status.getType() == Status.TYPE_TEXT || StatusTypeMapper.INSTANCE.getStatusTextResource(status.getType()) == -1)
            quotedText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);


        else {
            int drawableResource = StatusTypeMapper.INSTANCE.getStatusTextResource(status.getType());

            //show gray icon
            if (drawableResource != -1) {
                Drawable drawable = getResources().getDrawable(drawableResource);

                // mutate() gives this drawable its own state so the grey tint does not spread to
                // other users of the same resource.
                drawable
                        .mutate()
                        .setColorFilter(ContextCompat.getColor(this, R.color.grey), PorterDuff.Mode.SRC_IN);


                quotedText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }
        }
    }

    /**
     * Built once in initMediaCallbacks and reattached by every playVideo call, because onNext,
     * onPrev and onDestroy detach them from the VideoView.
     */
    MediaPlayer.OnPreparedListener preparedListener;
    MediaPlayer.OnErrorListener errorListener;

    private void initMediaCallbacks() {
        preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Once prepared, the placeholder image and spinner are hidden and the progress
                // segment and video start together.
                if (isValidIndex(currentIndex)) {
                    imageView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    storiesView.start(currentIndex);
                    videoView.start();
                }
            }
        };

        errorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Toast.makeText(ViewStatusActivity.this, R.string.error_playing_this, Toast.LENGTH_SHORT).show();
                return true;
            }
        };
    }

    /**
     * The reverse and skip zones step back or forward on click, while the shared touch listener
     * pauses on press and resumes on release.
     */
    private void setupNavButtons() {
        View reverseBtn = findViewById(R.id.reverse);
        reverseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storiesView.reverse(currentIndex);
            }
        });
        // The touch listener runs before the click; when it returns true for a long hold the click
        // never fires.
        reverseBtn.setOnTouchListener(touchListener);

        View skipBtn = findViewById(R.id.skip);
        skipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                storiesView.skip(currentIndex);
            }
        });
        skipBtn.setOnTouchListener(touchListener);

    }

    /**
     * Must run after statuses is loaded, because the progress bar is sized from statuses.size()
     * here.
     */
    private void bindViews() {
        storiesView = (StoriesProgressView) findViewById(R.id.stories);
        imageView = (ImageView) findViewById(R.id.image);

        videoView = (VideoView) findViewById(R.id.video_view);

        profileImage = (CircleImageView) findViewById(R.id.profile_image);
        tvUsername = (TextView) findViewById(R.id.tv_username);

        tvStatusTime = (TextView) findViewById(R.id.tv_status_time);
        backButton = (ImageButton) findViewById(R.id.back_button);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        tvStatus = (TextView) findViewById(R.id.tv_status);

        seenCountText = (TextView) findViewById(R.id.tv_seen_count);
        arrowUp = (ImageView) findViewById(R.id.arrow_up);
        seenByRecycler = (RecyclerView) findViewById(R.id.rv_seen_by);
        seenBySheet = (LinearLayout) findViewById(R.id.bottom_sheet_seen_by);
        replySheet = (LinearLayout) findViewById(R.id.bottom_sheet_reply_status);
        quotedFrame = (FrameLayout) findViewById(R.id.quoted_message_frame);
        quotedColorBar = findViewById(R.id.quoted_color);
        quotedName = (AXEmojiTextView) findViewById(R.id.tv_quoted_name);
        quotedText = (AXEmojiTextView) findViewById(R.id.tv_quoted_text);
        quotedThumb = (ImageView) findViewById(R.id.quoted_thumb);
        cancelQuoteButton = (ImageView) findViewById(R.id.btn_cancel_image);
        replyDimView = findViewById(R.id.reply_dim_view);
        typingLayout = (LinearLayout) findViewById(R.id.typing_layout);
        messageInput = (com.aghajari.emojiview.view.AXEmojiEditText) findViewById(R.id.et_message);
        rootConstraint = (ConstraintLayout) findViewById(R.id.root_constraint);
        rootLayout = (CoordinatorLayout) findViewById(R.id.root);

        storiesView.setStoriesCount(statuses.size());
        replyArrowUp = (ImageView) findViewById(R.id.reply_arrow_up);
    }

    /**
     * Guards every lookup into statuses, including those made from asynchronous callbacks.
     */
    private boolean isValidIndex(int index) {
        return (index >= 0 && index < statuses.size());
    }

    /**
     * Last progress reported by onPull; onPullCancel compares it with the same 0.2 threshold to
     * decide whether to animate the screen back.
     */
    float swipeProgress = 0;
    private View.OnTouchListener touchListener = (v, event) -> onStoryTouch(v, event);

    private boolean isReplyOpen() {
        return replyBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    private boolean isSeenByOpen() {
        return seenByBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED;
    }

    /**
     * called when set a seen
     */
    private static void onSeenMarked() {
    }

    private static void onSeenMarkError(Throwable throwable) {

    }

    private static void ignoreLoadError(Throwable throwable) {
        //ignore
    }


    private boolean onStoryTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Pressing does not pause while a sheet is open; the sheet already paused the
                // story when it expanded.
                if (!isSeenByOpen() && !isReplyOpen())
                    pauseStory();
                // Returning false on press keeps the gesture alive so the release and click still
                // reach this view.
                return false;
            case MotionEvent.ACTION_UP:
                // Releasing always resumes and returns whether the hold was long enough to consume
                // the touch.
                return resumeStory();

        }
        return false;
    }

    private void onKeyboardChanged(boolean isShowing) {
        systemUiHelper.hide();
    }

    /**
     * The pair carries the status id the seen-by list was fetched for; the count is updated only
     * when it matches the status now on screen.
     */
    private void onSeenByLoaded(Pair<String, List<UserTimestamp>> pair) {
        if (!isValidIndex(currentIndex)) return;
        Status status = statuses.get(currentIndex);
        String statusId = pair.getFirst();
        List<UserTimestamp> timestamps = pair.getSecond();

        if (statusId.equals(status.getStatusId()))
            seenCountText.setText("" + timestamps.size());

    }

    private static void onSeenByError(Throwable throwable) {

    }

    private void loadImage(Status status) {
        // A downloaded image is shown from its local path, otherwise from the remote content
        // value.
        String path = status.getLocalPath() == null ? status.getContent() : status.getLocalPath();
        Glide
                .with(this)
                .load(path)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                        // The progress segment starts only once the image is ready, so load time
                        // does not count toward the 7 seconds.
                        if (isValidIndex(currentIndex)) {
                            progressBar.setVisibility(View.GONE);
                            storiesView.start(currentIndex);
                            imageView.setImageDrawable(resource);
                        }
                        // Returning false lets Glide also deliver the drawable to imageView
                        // itself.
                        return false;
                    }
                })
                .into(imageView);
    }
    /**
     * Resets the screen for one status, starts its media load, refreshes the seen-by data and
     * marks it seen locally and, for other users' statuses, remotely.
     */
    private void showStatus(Status status) {

        showTimestamp(status.getTimestamp());
        storiesView.setCurrent(currentIndex);
        videoView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.VISIBLE);
        tvStatus.setVisibility(View.GONE);
        rootConstraint.setBackgroundColor(Color.BLACK);
        //show placeholder picture
        if (status.getType() == Status.TYPE_IMAGE || status.getType() == Status.TYPE_VIDEO) {

            // Image and video statuses first show a placeholder decoded from the stored thumbnail
            // while the full media loads.
            imageView.setImageBitmap(MediaUtils.toPlaceholder(this, MediaUtils.decodeImage(status.getThumbImg())));
        }

        //show loaded image
        if (status.getType() == Status.TYPE_IMAGE) {
            loadImage(status);

        } else if (status.getType() == Status.TYPE_VIDEO) {
            showStatusMedia(status);
        } else if (status.getType() == Status.TYPE_TEXT) {
            progressBar.setVisibility(View.GONE);
            tvStatus.setVisibility(View.VISIBLE);
            videoView.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            applyTextStatus(status.getTextStatus());
        }

        //set seenBy list

        seenByList = MessageDatabase.getInstance().getSeenBy(status.getSeenBy());
        // The count first shows the local seen-by records; setupSeenBy replaces it with the remote
        // count when that arrives.
        seenCountText.setText("" + seenByList.size());
        setupSeenBy(status);


        if (!status.isSeen()) {
            // Marks this status seen locally. The user's whole status set is marked seen only when
            // this id matches that of statuses.last().
            MessageDatabase.getInstance().markStatusSeen(status.getStatusId());
            if (status.getStatusId().equals(statuses.last().getStatusId())) {
                MessageDatabase.getInstance().markStatusesSeen(userId);
            }
        }


        //mark as read
        if (!status.getUserId().equals(FireManager.getUid())) {

            // The remote seen mark is sent only for statuses owned by someone else and only while
            // the status records that its seen count has not been sent.
            if (!status.isSeenCountSent()) {
                getDisposables()
                        .add(statusRepository.markStatusSeen(userId, status.getStatusId())
                                .subscribe(
                                        () -> onSeenMarked(),
                                        throwable -> onSeenMarkError(throwable)));
            }
        }


    }

    @Override
    public void onPullComplete() {

    }

    @Override
    public void onPullStart() {
        // A new pull clears the dismiss flag so onPull can drag the screen again.
        swipeToDismiss = false;
    }

    /**
     * This screen opts out of the presence tracking that the base activity offers.
     */
    @Override
    public boolean shouldTrackPresence() {
        return false;
    }

    /**
     * Called by the progress bar after the last segment finishes, which closes the viewer.
     */
    @Override
    public void onComplete() {
        finish();
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // The reply sheet is raised above the keyboard by its height plus the typing bar's
        // measured height plus a 10 dp gap.
        if (height > 0) {
            float dp10 = DimensionUtils.dpToPx(10f, ViewStatusActivity.this);
            // Example: a 800 px keyboard, a 150 px typing bar and 10 dp at density 2 (20 px) move
            // the sheet up by 970 px.
            replySheet.animate().translationY(-height - typingLayoutHeight - dp10).start();

        } else {
            replySheet.animate().translationY(0).start();

        }
    }

    /**
     * Set once the pull passes the threshold so later onPull calls do nothing while the exit
     * animation runs.
     */
    boolean swipeToDismiss = false;

    @Override
    public void onPull(float progress) {
        this.swipeProgress = progress;

        // Pull-to-dismiss is ignored while either bottom sheet is open.
        if (swipeToDismiss || isSeenByOpen() || isReplyOpen()) return;

        int rootHeight = rootConstraint.getHeight();

        float negativePercent = 1 - progress;
        float y = (rootHeight * progress);
        // Example on a 2000 px tall root: progress 0.1 moves the content down 200 px at alpha 0.9;
        // at 0.2 or more it animates fully off screen and fades out over 200 ms, and the activity
        // finishes after the same 200 ms.
        if (progress >= 0.2) {
            rootConstraint.animate().translationY(rootHeight).setDuration(200).start();
            rootConstraint.animate().alpha(0).setDuration(200).start();

            swipeToDismiss = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 200);

        } else {
            rootConstraint.animate().alpha(negativePercent).setDuration(0).start();
            rootConstraint.animate().translationY(y).setDuration(0).start();
        }
    }

    /**
     * STORIES PROGRESSVIEW CALLBACKS
     */

    @Override
    public void onNext() {
        // The old video is stopped and its listeners detached before moving, so a late prepare
        // from the previous status cannot start the new segment; playVideo attaches them again.
        videoView.stopPlayback();
        videoView.setOnPreparedListener(null);
        videoView.setOnErrorListener(null);


        int newIndex = currentIndex + 1;
        // Past the last status nothing changes here; the progress bar reports completion through
        // onComplete instead.
        if (isValidIndex(newIndex)) {
            currentIndex = newIndex;
            showStatus(statuses.get(newIndex));
            showQuotedMessage();
        }
    }

    @Override
    public void onPrev() {
        videoView.stopPlayback();
        videoView.setOnPreparedListener(null);
        videoView.setOnErrorListener(null);


        int newIndex = currentIndex - 1;
        if (isValidIndex(newIndex)) {
            currentIndex = newIndex;
            showStatus(statuses.get(newIndex));
            showQuotedMessage();
        }
    }

    /**
     * ON ACTIVITY RESULT
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from pickers launched by the message box are forwarded so it can attach the
        // chosen media to the reply.
        super.onActivityResult(requestCode, resultCode, data);
        messageBox.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes any open attachment panel; only when nothing was closed does the
        // activity handle back normally.
        if (!messageBox.closeAttachments())
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar is hidden in sticky immersive mode before the layout is inflated.
        systemUiHelper = new SystemUiHelper(this, SystemUiHelper.LEVEL_HIDE_STATUS_BAR, SystemUiHelper.FLAG_IMMERSIVE_STICKY);
        systemUiHelper.hide();
        setContentView(R.layout.activity_view_status);


        userId = getIntent().getStringExtra("uid");
        statusId = getIntent().getStringExtra("extra-status-id");

        // A status id in the intent selects statuses by that id; otherwise the user's full
        // filtered status list is shown.
        boolean isFromNotification = statusId != null;

        if (isFromNotification) {
            statuses = MessageDatabase.getInstance().getStatusesById(statusId);
        } else {
            UserStatuses userStatuses = MessageDatabase.getInstance().getUserStatusesById(userId);
            statuses = userStatuses == null ? null : userStatuses.getFilteredStatuses();
        }

        // With nothing to show the activity finishes early, so no views are bound and later
        // lifecycle methods must tolerate unset fields.
        if (statuses == null || statuses.isEmpty()) {
            Toast.makeText(this, R.string.status_not_exists, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // The signed-in user's own profile comes from Prefs, anyone else's from the local
        // database.
        statusUser = userId.equals(FireManager.getUid()) ? Prefs.getCurrentUser() : MessageDatabase.getInstance().getUser(userId);

        bindViews();


        //UI
        quotedFrame.setVisibility(View.VISIBLE);
        applyQuotedColors();


        // Durations replace the plain count set in bindViews, and this activity becomes the
        // progress bar's listener before the first status starts.
        storiesView.setStoriesCountWithDurations(buildDurations());
        storiesView.setStoriesListener(this);
        initMediaCallbacks();

        // currentIndex is still 0 here, so the first status is shown and the progress bar starts
        // from its first segment.
        if (statuses.size() > 0) {
            showStatus(statuses.get(0));
            storiesView.startStories(currentIndex);
        }

        setupNavButtons();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        ((PullBackLayout) findViewById(R.id.pull)).setCallback(ViewStatusActivity.this);

        showUser(statusUser);
        setupBottomSheets();
        showQuotedMessage();
        //message: attachment ,emoji ,camera

        messageBox = new MessageBox(this, statusUser, new MessageBox.Host() {
            @Override
            public Message getQuotedMessage() {
                return currentStatusMessage();
            }

            @Override
            public void onMessageSent() {
                ViewStatusActivity.this.onMessageSent();
            }
        });

        // The typing helper is created before onResume, which attaches this activity as its
        // keyboard height observer.
        setupTypingHelper();


        // Owners see who viewed their statuses; everyone else gets the reply sheet instead.
        if (statusUser.getUid().equals(FireManager.getUid()))
            seenBySheet.setVisibility(View.VISIBLE);
        else
            replySheet.setVisibility(View.VISIBLE);

        // Measured last, after the sheets' visibility is set, so the typing bar's layout pass
        // reports its height.
        measureTypingLayout();

    }

    @Override
    protected void onDestroy() {
        //views are not bound when onCreate finished early
        if (videoView != null) {
            videoView.stopPlayback();
            videoView.setOnPreparedListener(null);
            videoView.setOnErrorListener(null);
        }


        if (storiesView != null)
            storiesView.destroy();
        if (typingHelper != null)
            typingHelper.close();

        super.onDestroy();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Keyboard height updates are received only while the activity is in the foreground.
        typingHelper.setObserver(null);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-attaches the observer so onKeyboardHeightChanged moves the reply sheet again.
        typingHelper.setObserver(this);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // The keyboard visibility observer is registered for the visible lifetime and removed in
        // onStop.
        KeyboardObserver.register(this, isShowing -> onKeyboardChanged(isShowing));
    }

    @Override
    protected void onStop() {
        super.onStop();
        KeyboardObserver.unregister();
    }

    @Override
    public void onPullCancel() {
        // A pull cancelled below the threshold animates back to full opacity and position; the
        // story resumes in either case.
        if (swipeProgress <= 0.2) {
            rootConstraint.animate().translationY(0).setDuration(200).start();
            rootConstraint.animate().alpha(1f).setDuration(200).start();
        }

        resumeStory();
    }

}
