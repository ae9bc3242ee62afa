/*
 * A container that lays out its children lazily. setSize and invalidate mark it invalid, and apply
 * runs doLayout once per invalidation. On stage, invalidate queues at most one apply on the thread
 * controller. Off stage it only sets the flag, and doStageAdded queues the apply later. The
 * content setters call their hooks only when the value changes.
 */
package rs.lib.mp.gl.display;

import rs.lib.mp.pixi.Container;

/**
 * A container that lays out its children in {@link #doLayout()} when invalid: at {@link #apply()}
 * or in the next turn of its thread once invalidated on stage. Its size is NaN until set. It can
 * hide its content ({@link #setContentVisible}) and pause it ({@link #setContentPlay}).
 */
public class LayoutContainer extends Container implements Applicable {
    private float boxWidth = Float.NaN, boxHeight = Float.NaN;
    /**
     * This starts true, so the first apply always lays out.
     */
    private boolean invalid = true;
    private boolean queued;
    private boolean contentVisible = true;
    private boolean contentPlay = true;

    @Override
    public float getWidth() { return boxWidth; }

    @Override
    public float getHeight() { return boxHeight; }

    @Override
    public void setWidth(float value) { setSize(value, boxHeight); }

    @Override
    public void setHeight(float value) { setSize(boxWidth, value); }

    @Override
    public void setSize(float width, float height) {
        // same() counts two NaNs as equal, because NaN == NaN is false. Without it, setting an
        // unset size again would invalidate every time.
        if (same(boxWidth, width) && same(boxHeight, height)) return;
        boxWidth = width;
        boxHeight = height;
        invalidate();
    }

    private static boolean same(float a, float b) {
        return a == b || (Float.isNaN(a) && Float.isNaN(b));
    }

    @Override
    public boolean hitTest(float x, float y) {
        // Without a hit rect, the box test accepts 0 ≤ x < width. For width 100, x 99.9 hits and x
        // 100 misses.
        if (getHitRect() != null || Float.isNaN(boxWidth)) return super.hitTest(x, y);
        return x >= 0 && y >= 0 && x < boxWidth && y < boxHeight;
    }

    public void invalidate() {
        invalid = true;
        // Off stage or disposed, only the flag is set and nothing is queued.
        if (queued || getStage() == null || isDisposed()) return;
        queued = true;
        getThreadController().queue(() -> {
            // queued is cleared before apply, so an invalidate made during doLayout can queue
            // another pass.
            queued = false;
            if (!isDisposed()) apply();
        });
    }

    public boolean isInvalid() { return invalid; }

    @Override
    public void apply() {
        if (!invalid) return;
        invalid = false;
        doLayout();
    }

    protected void doLayout() {
    }

    public boolean isContentVisible() { return contentVisible; }

    public void setContentVisible(boolean value) {
        if (contentVisible == value) return;
        contentVisible = value;
        doContentVisible(value);
    }

    protected void doContentVisible(boolean value) {
    }

    public boolean isContentPlay() { return contentPlay; }

    public void setContentPlay(boolean value) {
        if (contentPlay == value) return;
        contentPlay = value;
        doContentPlay(value);
    }

    protected void doContentPlay(boolean value) {
    }

    @Override
    protected void doStageAdded() {
        // This catches an invalidation made while the container was off stage.
        if (invalid) invalidate();
    }
}
