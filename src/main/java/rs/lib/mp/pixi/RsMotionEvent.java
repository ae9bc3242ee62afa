package rs.lib.mp.pixi;

/**
 * A touch in stage coordinates. The action codes are those of Android: 0 down, 1 up, 2 move,
 * 3 cancel. A cancel also counts as an end (isUp, isEnd).
 */
public class RsMotionEvent extends PointerEvent {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_MOVE = 2;
    public static final int ACTION_CANCEL = 3;

    protected int action;
    protected int button;
    protected long timestamp;

    public RsMotionEvent(int action, float x, float y) {
        super("motion", x, y);
        this.action = action;
    }

    public int getAction() { return action; }
    public int getButton() { return button; }
    public void setButton(int value) { button = value; }
    public long getTimestamp() { return timestamp; }

    public boolean isDown() { return action == ACTION_DOWN; }
    public boolean isMove() { return action == ACTION_MOVE; }
    public boolean isUp() { return action == ACTION_UP || action == ACTION_CANCEL; }
    public boolean isCancel() { return action == ACTION_CANCEL; }
    public boolean isBegan() { return isDown(); }
    public boolean isEnd() { return isUp(); }

    /** Places the event at another point, as the stage does when it dispatches to a target. */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
