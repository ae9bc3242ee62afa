/*
 * Runs doUpdate with an interpolated fraction on timed frames until the fraction reaches 1. start
 * records the start time and the current or main thread, applies fraction 0, and then reposts the
 * same frame runnable every 16 ms. cancel and end remove the pending frame and notify listeners,
 * and end first applies the final value. The running flag is checked after each update so that a
 * listener or subclass may stop the animation mid-frame.
 */
package animation;

import android.os.SystemClock;
import java.util.ArrayList;
import rs.lib.mp.thread.ThreadController;

/**
 * A timed change driven by the frames of the thread it was started on (every 16 ms of that
 * thread's clock). A cancel tells the listeners onAnimationCancel and then onAnimationEnd.
 */
public abstract class Animation {
    public interface Listener {
        default void onAnimationStart(Animation animation) {}
        default void onAnimationEnd(Animation animation) {}
        default void onAnimationCancel(Animation animation) {}
        default void onAnimationRepeat(Animation animation) {}
    }

    static final long FRAME_MS = 16;

    protected final ArrayList<Listener> listeners = new ArrayList<>();
    private long duration = 300;
    private long startMs;
    private boolean running;
    private boolean cancelled;
    private boolean disposed;
    private Interpolator interpolator = Interpolators.defaultInterpolator();
    private ThreadController thread;
    /**
     * One Runnable instance, so thread.cancel removes exactly the frame that was posted.
     */
    private final Runnable frame = this::onFrame;

    public long getDuration() { return duration; }
    public void setDuration(long value) { duration = value; }
    public Interpolator getInterpolator() { return interpolator; }
    public void setInterpolator(Interpolator value) { interpolator = value == null ? Interpolators.LINEAR : value; }
    public boolean isRunning() { return running; }
    public boolean isCancelled() { return cancelled; }
    public boolean isDisposed() { return disposed; }

    /**
     * A listener added twice is kept only once.
     */
    public void addListener(Listener l) { if (!listeners.contains(l)) listeners.add(l); }
    public void add(Listener l) { addListener(l); }
    public void removeListener(Object l) { listeners.remove(l); }
    public void removeAllListeners() { listeners.clear(); }

    /** Starts from the beginning; a running animation starts over. */
    public void start() {
        if (disposed) return;
        // A restart drops the pending frame without firing cancel or end.
        if (running) stopFrames();
        cancelled = false;
        running = true;
        thread = ThreadController.find();
        // Frames run on the calling thread's controller when there is one, otherwise on the main
        // one.
        if (thread == null) thread = ThreadController.getMain();
        startMs = SystemClock.uptimeMillis();
        doStart();
        // Listeners are iterated over a copy, so they may add or remove listeners during the
        // callback.
        for (Listener l : listeners.toArray(new Listener[0])) l.onAnimationStart(this);
        apply(0);
        // A start listener or doUpdate(0) may already have cancelled or ended; then no frame is
        // posted.
        if (running) thread.postDelayed(frame, FRAME_MS);
    }

    public void cancel() {
        if (!running) return;
        cancelled = true;
        stopFrames();
        for (Listener l : listeners.toArray(new Listener[0])) l.onAnimationCancel(this);
        // Cancel reports onAnimationCancel first, then onAnimationEnd.
        finish();
    }

    /** Jumps to the end value and ends. */
    public void end() {
        if (!running) return;
        stopFrames();
        // Applies fraction 1 without an onAnimationCancel callback.
        apply(1);
        finish();
    }

    public void stop() { cancel(); }

    public void dispose() {
        cancel();
        listeners.clear();
        disposed = true;
    }

    private void onFrame() {
        if (!running) return;
        // E.g. 150 ms into a 300 ms animation gives 0.5. A duration of 0 or less jumps straight to
        // 1.
        float f = duration <= 0 ? 1 : Math.min(1f, (SystemClock.uptimeMillis() - startMs) / (float) duration);
        apply(f);
        // doUpdate may have cancelled or ended the animation, which has already notified
        // listeners.
        if (!running) return;
        if (f >= 1) {
            running = false;
            finish();
        } else {
            thread.postDelayed(frame, FRAME_MS);
        }
    }

    private void stopFrames() {
        running = false;
        // thread is null before the first start.
        if (thread != null) thread.cancel(frame);
    }

    private void finish() {
        running = false;
        for (Listener l : listeners.toArray(new Listener[0])) l.onAnimationEnd(this);
    }

    private void apply(float fraction) {
        // The interpolator maps linear time to the value fraction that subclasses receive.
        doUpdate(interpolator.getInterpolation(fraction));
    }

    protected void doStart() {}

    /** Sets the animated values for the given interpolated fraction. */
    protected abstract void doUpdate(float fraction);
}
