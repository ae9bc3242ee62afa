package rs.lib.gl.ui;

import animation.Animation;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.RsMotionEvent;
import rs.lib.mp.pixi.Stage;

/**
 * Turns drags on a control (and on its children, seen before them through the stage) into a
 * position along one axis (0 x, 1 y). Two uses:
 * <ul>
 * <li>states: {@link #setStateCount} positions {@link #setRange} apart from the offset (state i at
 * offset - i * range * direction); a release snaps to the nearest state, or the next one in the
 * direction of a fast fling; a tap toggles two states. Signals onSwipeStart/Move/End.</li>
 * <li>cells: a scroll of {@link #setCellCount} cells of {@link #setCellWidth} in a viewport,
 * {@link #onScrollX} on every change and {@link #onIndexChange} when the first visible cell changes;
 * with {@link #snapToCells} a release settles on a cell.</li>
 * </ul>
 * A drag starts after 8 px; the touched child is told {@link DisplayObject#dragged()}.
 */
public class SwipeController {
    public final EventSignal<Event> onSwipeStart = new EventSignal<>();
    public final EventSignal<Event> onSwipeMove = new EventSignal<>();
    public final EventSignal<Event> onSwipeEnd = new EventSignal<>();
    public final EventSignal<Event> onSwipe = onSwipeStart;
    public final EventSignal<Event> onScrollX = new EventSignal<>();
    public final EventSignal<Event> scrollXChange = onScrollX;
    public final EventSignal<Event> onIndexChange = new EventSignal<>();
    public final EventSignal<Event> indexChange = onIndexChange;
    public boolean flingEnabled = true;
    public boolean snapToCells;
    public boolean inertiaEnabled;
    public boolean bounceEnabled;

    private static final float SLOP = 8;
    private DisplayObject control;
    private Stage stage;
    private int axis;
    private float direction = 1;
    private int stateCount = 1;
    private float range;
    private float offset;
    private float flingThreshold = 0.5f;
    private float position;
    private float nudge;
    private int state;
    private float cellWidth, viewportWidth, margin;
    private int cellCount, pageCellCount = 1, index;
    private boolean tracking, dragging;
    private float downAlong, downPosition, lastAlong;
    private long lastMs;
    private float velocity;
    private Animation animation;

    private final EventListener<RsMotionEvent> onMotion = this::onMotion;

    public void attach(DisplayObject control) {
        this.control = control;
        stage = control.getStage();
        if (stage == null) stage = Stage.getInstance();
        if (stage != null) stage.getOnCaptureMotion().add(onMotion);
    }

    public void detach() {
        if (stage != null) stage.getOnCaptureMotion().remove(onMotion);
        stage = null;
        control = null;
        stopAnimation();
    }

    public void dispose() {
        detach();
    }

    // settings
    public void setAxis(int value) { axis = value; }
    public void setDirection(float value) { direction = value; }
    public void setStateCount(int value) { stateCount = Math.max(1, value); }
    public float getRange() { return range; }
    public void setRange(float value) { range = value; }
    /** A nudge added to the position reported (a guide's finger pulls the panel a little); 0 clears it. */
    public void setSwipeRange(float value) { nudge = value; update(); }
    public void setOffset(float value) { offset = value; }
    public void setFlingThreshold(float value) { flingThreshold = value; }
    public void setCellWidth(float value) { cellWidth = value; }
    public void setCellCount(int value) { cellCount = value; }
    public void setPageCount(int value) { cellCount = value; }
    public void setPageCellCount(int value) { pageCellCount = Math.max(1, value); }
    public void setViewportWidth(float value) { viewportWidth = value; }
    public void setPageWidth(float value) { cellWidth = value; viewportWidth = value; }
    public void setMargin(float value) { margin = value; }
    public void setSpacing(float value) { }
    /** A step of one cell or more: a release settles on a cell. */
    public void setStep(float value) { snapToCells = value > 0; }
    public void setMinIndex(int value) { }

    /** No shadow is drawn under the panel. */
    public float getShadowHeight() { return 0; }

    public float getPosition() { return position + nudge; }
    public int getState() { return state; }
    public boolean isSwiping() { return dragging || animation != null && animation.isRunning(); }
    /** The content's x: 0 at the first cell, negative as later cells come into view. */
    public float getScrollX() { return position; }
    public int getIndex() { return index; }

    private boolean isCells() { return cellCount > 0; }

    private float statePosition(int s) { return offset - s * range * direction; }

    private float minPosition() {
        if (isCells()) return -Math.max(0, cellCount * cellWidth + 2 * margin - viewportWidth);
        return Math.min(statePosition(0), statePosition(stateCount - 1));
    }

    private float maxPosition() {
        return isCells() ? 0 : Math.max(statePosition(0), statePosition(stateCount - 1));
    }

    private void setPosition(float value) {
        if (position == value) return;
        position = value;
        if (isCells()) {
            onScrollX.dispatch(new Event("scrollX"));
            int i = cellWidth <= 0 ? 0 : Math.max(0, Math.round(-position / cellWidth));
            if (i != index) {
                index = i;
                onIndexChange.dispatch(new Event("indexChange"));
            }
        }
        onSwipeMove.dispatch(new SwipeEvent("swipeMove", false));
    }

    /** Sends the current position again. */
    public void update() { onSwipeMove.dispatch(new SwipeEvent("swipeMove", false)); }

    public void snapToState(int s) {
        stopAnimation();
        state = Math.max(0, Math.min(stateCount - 1, s));
        setPosition(statePosition(state));
    }

    public void setIndex(int i) {
        stopAnimation();
        setPosition(clamp(-i * cellWidth));
    }

    public void resetScroll() { setIndex(0); }

    public void swipeToIndex(int i) { animateToPosition(clamp(-i * cellWidth)); }

    /** How far the scroll must move (positive: right) to show cell i whole; 0 if shown. */
    public float findRevealDirection(int i) {
        float left = margin + i * cellWidth + position, right = left + cellWidth;
        if (left < 0) return left;
        if (right > viewportWidth) return right - viewportWidth;
        return 0;
    }

    private float clamp(float p) { return Math.max(minPosition(), Math.min(maxPosition(), p)); }

    public void animateToPosition(float target) {
        stopAnimation();
        final float from = position;
        animation = new Animation() {
            @Override
            protected void doUpdate(float f) { setPosition(from + (target - from) * f); }
        };
        animation.setDuration(250);
        animation.addListener(new Animation.Listener() {
            @Override
            public void onAnimationEnd(Animation a) {
                if (!a.isCancelled()) onSwipeEnd.dispatch(new SwipeEvent("swipeEnd", false));
            }
        });
        animation.start();
    }

    private void stopAnimation() {
        if (animation != null) {
            animation.cancel();
            animation = null;
        }
    }

    private float along(RsMotionEvent e) { return axis == 1 ? e.getY() : e.getX(); }

    private void onMotion(RsMotionEvent e) {
        if (control == null || stage == null) return;
        if (e.isDown()) {
            DisplayObject target = stage.getTouchTarget();
            tracking = control.isWorldVisible() && (target != null ? DisplayUtil.contains(control, target) : control.isHit());
            if (!tracking) return;
            stopAnimation();
            dragging = false;
            downAlong = lastAlong = along(e);
            downPosition = position;
            lastMs = e.getTimestamp();
            velocity = 0;
            return;
        }
        if (!tracking) return;
        float a = along(e);
        if (e.isMove()) {
            if (!dragging && Math.abs(a - downAlong) > SLOP) {
                dragging = true;
                DisplayObject target = stage.getTouchTarget();
                if (target != null) target.dragged();
                onSwipeStart.dispatch(new SwipeEvent("swipeStart", false));
            }
            if (dragging) {
                long dt = Math.max(1, e.getTimestamp() - lastMs);
                velocity = (a - lastAlong) / dt;
                lastAlong = a;
                lastMs = e.getTimestamp();
                setPosition(clamp(downPosition + a - downAlong));
                e.consumed = true;
            }
            return;
        }
        tracking = false;
        if (!dragging) {
            DisplayObject target = stage.getTouchTarget();
            if (!isCells() && stateCount == 2 && !e.isCancel() && control.isHit() && (target == null || target == control)) {
                state = 1 - state;
                onSwipeStart.dispatch(new SwipeEvent("swipeStart", true));
                animateToPosition(statePosition(state));
            }
            return;
        }
        dragging = false;
        e.consumed = true;
        if (isCells()) {
            float p = position;
            if (inertiaEnabled) p += velocity * 150;
            if (snapToCells && cellWidth > 0) p = Math.round(p / cellWidth) * cellWidth;
            animateToPosition(clamp(p));
            return;
        }
        int best = 0;
        for (int s = 1; s < stateCount; s++) {
            if (Math.abs(statePosition(s) - position) < Math.abs(statePosition(best) - position)) best = s;
        }
        if (flingEnabled && Math.abs(velocity) > flingThreshold) {
            int dir = velocity * direction > 0 ? -1 : 1;
            best = Math.max(0, Math.min(stateCount - 1, state + dir));
        }
        state = best;
        animateToPosition(statePosition(state));
    }
}
