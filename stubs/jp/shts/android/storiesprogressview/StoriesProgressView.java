// Stand-in for jp.shts.android.storiesprogressview's StoriesProgressView (not served), in the form
// the app calls it: one bar per story; a bar runs for its story's duration once start(i) says the
// story's media is on screen, then the listener is told of the next story (or of the end).
package jp.shts.android.storiesprogressview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StoriesProgressView extends LinearLayout {

    public interface StoriesListener {
        void onNext();

        void onPrev();

        void onComplete();
    }

    private static final int MAX = 1000;
    private static final long DEFAULT_DURATION = 4000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<ProgressBar> bars = new ArrayList<>();
    private long[] durations = new long[0];
    private StoriesListener listener;
    private int current = 0;
    private boolean running;
    private boolean paused;
    private long startedAt;
    private long elapsed;

    private final Runnable finish = new Runnable() {
        @Override
        public void run() {
            finishCurrent();
        }
    };

    public StoriesProgressView(Context context) {
        this(context, null);
    }

    public StoriesProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setStoriesCount(int count) {
        long[] d = new long[count];
        Arrays.fill(d, DEFAULT_DURATION);
        setStoriesCountWithDurations(d);
    }

    public void setStoriesCountWithDurations(long[] durations) {
        handler.removeCallbacks(finish);
        running = false;
        this.durations = durations.clone();
        removeAllViews();
        bars.clear();
        for (int i = 0; i < durations.length; i++) {
            ProgressBar bar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
            bar.setMax(MAX);
            LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
            lp.setMargins(2, 0, 2, 0);
            addView(bar, lp);
            bars.add(bar);
        }
    }

    public void setStoriesListener(StoriesListener listener) {
        this.listener = listener;
    }

    /** Shows story i as the current one: earlier bars full, this and later ones empty, not running. */
    public void setCurrent(int i) {
        handler.removeCallbacks(finish);
        running = false;
        current = i;
        fillUpTo(i);
    }

    /** Starts from story i: earlier bars full, bar i running. */
    public void startStories(int from) {
        setCurrentIfOther(from);
        start(from);
    }

    /** Runs bar i for its duration, if i is the current story and its bar is not running yet. */
    public void start(int i) {
        if (i != current || running || i < 0 || i >= bars.size()) return;
        running = true;
        elapsed = 0;
        bars.get(i).setProgress(0);
        if (!paused) schedule();
    }

    public void pause() {
        if (paused) return;
        paused = true;
        if (running) {
            handler.removeCallbacks(finish);
            elapsed += SystemClock.uptimeMillis() - startedAt;
            bars.get(current).setProgress((int) Math.min(MAX, elapsed * MAX / Math.max(1, durations[current])));
        }
    }

    public void resume() {
        if (!paused) return;
        paused = false;
        if (running) schedule();
    }

    /** Ends story i at once and moves on. */
    public void skip(int i) {
        if (i != current || i < 0 || i >= bars.size()) return;
        handler.removeCallbacks(finish);
        finishCurrent();
    }

    /** Goes back from story i: its bar and the one before are emptied; at the first story it restarts. */
    public void reverse(int i) {
        if (i != current || i < 0 || i >= bars.size()) return;
        handler.removeCallbacks(finish);
        running = false;
        bars.get(i).setProgress(0);
        if (i > 0) {
            current = i - 1;
            bars.get(current).setProgress(0);
            if (listener != null) listener.onPrev();
        } else {
            if (listener != null) listener.onPrev();
            start(0);
        }
    }

    public void destroy() {
        handler.removeCallbacks(finish);
        running = false;
    }

    private void setCurrentIfOther(int i) {
        if (i != current) setCurrent(i);
        else fillUpTo(i);
    }

    private void fillUpTo(int i) {
        for (int b = 0; b < bars.size(); b++) {
            if (b < i) bars.get(b).setProgress(MAX);
            else if (!(b == i && running)) bars.get(b).setProgress(0);
        }
    }

    private void schedule() {
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(finish, Math.max(0, durations[current] - elapsed));
    }

    private void finishCurrent() {
        running = false;
        bars.get(current).setProgress(MAX);
        if (current + 1 < bars.size()) {
            current++;
            // The next bar stays empty until start(current) is called. The library's own view
            // starts the next bar by itself after onNext.
            if (listener != null) listener.onNext();
        } else if (listener != null) {
            listener.onComplete();
        }
    }
}
