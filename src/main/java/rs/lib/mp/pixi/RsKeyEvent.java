package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;

/** A key event with Android's key codes and actions (0 down, 1 up, 2 multiple). */
public class RsKeyEvent extends Event {
    protected int action;
    protected int keyCode;
    protected int repeatCount;

    public RsKeyEvent(int action, int keyCode, int repeatCount) {
        super("key");
        this.action = action;
        this.keyCode = keyCode;
        this.repeatCount = repeatCount;
    }

    public int getAction() { return action; }
    public int getKeyCode() { return keyCode; }
    public int getRepeatCount() { return repeatCount; }
}
