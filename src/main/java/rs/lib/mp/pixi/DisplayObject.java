package rs.lib.mp.pixi;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.thread.ThreadManager;

/**
 * A node of the display list: a local transform (x, y, scale, rotation in radians around the
 * pivot), alpha, colour and visibility, a parent, the stage it is on, hit testing in local
 * coordinates and the touch events the stage sends it. Drawing is left to the renderer.
 */
public class DisplayObject {
    public String name;
    public DisplayObjectContainer parent;
    public boolean buttonMode;

    /** World transform [a, b, c, d, tx, ty]: X = a*x + c*y + tx, Y = b*x + d*y + ty. */
    protected final float[] _worldTransform = {1, 0, 0, 1, 0, 0};

    private float x, y, pivotX, pivotY, rotation;
    private float scaleX = 1, scaleY = 1;
    private float alpha = 1;
    private float width = Float.NaN, height = Float.NaN;
    private boolean visible = true;
    private boolean interactive;
    private boolean disposed;
    private int color = 0xffffff;
    private float[] colorTransform;
    private int filtering;
    private Rectangle hitRect;
    private Rectangle clipRect;
    private Stage stage;
    private boolean leavingStage;
    /** The thread the object was built on; on stage, the stage's thread counts. */
    private final ThreadController thread = ThreadManager.getController();

    private EventSignal<RsMotionEvent> onMotion;
    private EventSignal<Event> onAddedToStage;
    private EventSignal<Event> onRemovedFromStage;

    // geometry

    public float getX() { return x; }
    public void setX(float value) { x = value; }
    public float getY() { return y; }
    public void setY(float value) { y = value; }

    public void setPosition(float x, float y) {
        setX(x);
        setY(y);
    }

    public float getScaleX() { return scaleX; }
    public void setScaleX(float value) { scaleX = value; }
    public float getScaleY() { return scaleY; }
    public void setScaleY(float value) { scaleY = value; }
    public float getScale() { return scaleX; }

    public void setScale(float value) {
        setScaleX(value);
        setScaleY(value);
    }

    public float getPivotX() { return pivotX; }
    public void setPivotX(float value) { pivotX = value; }
    public float getPivotY() { return pivotY; }
    public void setPivotY(float value) { pivotY = value; }
    public float getRotation() { return rotation; }
    public void setRotation(float value) { rotation = value; }

    /** The width in the parent's units; a plain object is 0 wide until a width is set. */
    public float getWidth() { return Float.isNaN(width) ? 0 : width; }
    public void setWidth(float value) { width = value; }
    public float getHeight() { return Float.isNaN(height) ? 0 : height; }
    public void setHeight(float value) { height = value; }

    public void setSize(float width, float height) {
        setWidth(width);
        setHeight(height);
    }

    // look

    public float getAlpha() { return alpha; }
    public void setAlpha(float value) { alpha = value; }

    /** The alpha after all the parents' alphas. */
    public float getWorldAlpha() {
        float a = getAlpha();
        for (DisplayObject p = parent; p != null; p = p.parent) a *= p.getAlpha();
        return a;
    }

    public boolean isVisible() { return visible; }
    public void setVisible(boolean value) { visible = value; }
    /** The Kotlin {@code visible} property. */
    public final boolean getVisible() { return isVisible(); }

    /** Visible itself and through all its parents. */
    public boolean isWorldVisible() {
        for (DisplayObject o = this; o != null; o = o.parent) {
            if (!o.isVisible()) return false;
        }
        return true;
    }

    public int getColor() { return color; }
    public void setColor(int value) { color = value; }
    public float[] getColorTransform() { return colorTransform; }
    public void setColorTransform(float[] value) { colorTransform = value; }
    public int getFiltering() { return filtering; }
    public void setFiltering(int value) { filtering = value; }
    public Rectangle getClipRect() { return clipRect; }
    public void setClipRect(Rectangle value) { clipRect = value; }

    /** Called when the alpha of a parent changes, for subclasses that cache it. */
    public void invalidateWorldAlpha() {
    }

    // interaction

    public boolean isInteractive() { return interactive; }
    /** The Kotlin {@code interactive} property. */
    public final boolean getInteractive() { return isInteractive(); }

    public void setInteractive(boolean value) {
        if (interactive == value) return;
        interactive = value;
        doSetInteractive(value);
    }

    protected void doSetInteractive(boolean value) {
    }

    public Rectangle getHitRect() { return hitRect; }
    public void setHitRect(Rectangle value) { hitRect = value; }

    /** Whether a point in local coordinates hits this object: the hit rect if set, else its bounds. */
    public boolean hitTest(float x, float y) {
        if (hitRect != null) return hitRect.contains(x, y);
        return x >= 0 && y >= 0 && x < getWidth() && y < getHeight();
    }

    /** Whether the stage may pick this object as the target of a touch. */
    public boolean wantHitTest() {
        return isInteractive();
    }

    /** Whether the last touch position on the stage is over this object. */
    public boolean isHit() {
        Stage stage = this.stage;
        if (stage == null) return false;
        Point p = globalToLocal(new Point(stage.getPointerX(), stage.getPointerY()));
        return hitTest(p.x, p.y);
    }

    /** Told by a gesture that the touch on this object turned into a drag. */
    public void dragged() {
    }

    public EventSignal<RsMotionEvent> getOnMotion() {
        if (onMotion == null) onMotion = new EventSignal<>();
        return onMotion;
    }

    public EventSignal<Event> getOnAddedToStage() {
        if (onAddedToStage == null) onAddedToStage = new EventSignal<>();
        return onAddedToStage;
    }

    public EventSignal<Event> getOnRemovedFromStage() {
        if (onRemovedFromStage == null) onRemovedFromStage = new EventSignal<>();
        return onRemovedFromStage;
    }

    // coordinates

    /** Recomputes the world transform from the parent's, which is taken as current. */
    public void updateWorldTransform() {
        float cos = 1, sin = 0;
        if (rotation != 0) {
            cos = (float) Math.cos(rotation);
            sin = (float) Math.sin(rotation);
        }
        float a = cos * scaleX, b = sin * scaleX, c = -sin * scaleY, d = cos * scaleY;
        float tx = x - (a * pivotX + c * pivotY), ty = y - (b * pivotX + d * pivotY);
        float[] w = _worldTransform;
        if (parent == null) {
            w[0] = a; w[1] = b; w[2] = c; w[3] = d; w[4] = tx; w[5] = ty;
            return;
        }
        float[] p = parent._worldTransform;
        w[0] = p[0] * a + p[2] * b;
        w[1] = p[1] * a + p[3] * b;
        w[2] = p[0] * c + p[2] * d;
        w[3] = p[1] * c + p[3] * d;
        w[4] = p[0] * tx + p[2] * ty + p[4];
        w[5] = p[1] * tx + p[3] * ty + p[5];
    }

    /** Brings the world transforms from the root down to this object up to date. */
    protected void updateWorldTransformChain() {
        if (parent != null) parent.updateWorldTransformChain();
        updateWorldTransform();
    }

    public float[] getWorldTransform() {
        return _worldTransform;
    }

    public Point localToGlobal(Point local, Point out) {
        updateWorldTransformChain();
        float[] w = _worldTransform;
        float lx = local.x, ly = local.y;
        out.x = w[0] * lx + w[2] * ly + w[4];
        out.y = w[1] * lx + w[3] * ly + w[5];
        return out;
    }

    public Point localToGlobal(Point local) {
        return localToGlobal(local, new Point());
    }

    public Point globalToLocal(Point global, Point out) {
        updateWorldTransformChain();
        float[] w = _worldTransform;
        float det = w[0] * w[3] - w[1] * w[2];
        float gx = global.x - w[4], gy = global.y - w[5];
        if (det == 0) {
            out.x = Float.NaN;
            out.y = Float.NaN;
            return out;
        }
        out.x = (w[3] * gx - w[2] * gy) / det;
        out.y = (w[0] * gy - w[1] * gx) / det;
        return out;
    }

    public Point globalToLocal(Point global) {
        return globalToLocal(global, new Point());
    }

    // context

    public Stage getStage() { return stage; }

    public Stage requireStage() {
        if (stage == null) throw new IllegalStateException("Not on stage, " + this);
        return stage;
    }

    public boolean isOnStage() { return stage != null; }

    public ThreadController getThreadController() {
        Stage s = stage;
        return s == null || s == this ? thread : s.getThreadController();
    }

    public Renderer getRenderer() {
        return stage == null ? null : stage.getRenderer();
    }

    /** Puts this object and its subtree on the stage; hooks run parent first. */
    void stageAdded(Stage s) {
        if (stage == s) return;
        stage = s;
        doStageAdded();
        if (onAddedToStage != null) onAddedToStage.dispatch(new Event("addedToStage"));
        afterStageAdded(s);
    }

    void afterStageAdded(Stage s) {
    }

    /** Takes this object and its subtree off the stage; hooks run children first, stage still set. */
    void stageRemoved() {
        if (stage == null || leavingStage) return;
        // A hook may take the object out of its parent while it leaves the stage: that is not a second leave.
        leavingStage = true;
        try {
            beforeStageRemoved();
            doStageRemoved();
            if (onRemovedFromStage != null) onRemovedFromStage.dispatch(new Event("removedFromStage"));
        } finally {
            leavingStage = false;
        }
        stage = null;
    }

    void beforeStageRemoved() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    /** Called by the renderer with the world transform of each visible object it walks. */
    protected void doRender(float[] transform) {
    }

    // lifecycle

    public boolean isDisposed() { return disposed; }

    /**
     * Runs doBeforeChildrenDispose while the object is still in place (its stage reachable), takes
     * it out of its parent, disposes the children, then runs doDispose.
     */
    public void dispose() {
        if (disposed) return;
        doBeforeChildrenDispose();
        if (parent != null) parent.removeChild(this);
        disposeChildren();
        doDispose();
        disposed = true;
        if (onMotion != null) onMotion.removeAll();
    }

    void disposeChildren() {
    }

    protected void doBeforeChildrenDispose() {
    }

    protected void doDispose() {
    }

    @Override
    public String toString() {
        String s = getClass().getSimpleName();
        return name == null ? s : s + "(" + name + ")";
    }

    // colour transform: multipliers r, g, b, a (an 8-long one adds r, g, b, a offsets)

    /** The program that draws this object, when it draws with its own. */
    public Shader shader;
    private float[] compositeColorTransform;

    /** The colour transform this object is drawn with: its own times its parents'. */
    public float[] getCompositeColorTransform() { return compositeColorTransform; }
    public void setCompositeColorTransform(float[] value) { compositeColorTransform = value; }

    /** This object's own colour transform, made (identity) when it has none; change it, then apply. */
    public float[] requestColorTransform() {
        if (colorTransform == null) colorTransform = new float[] {1, 1, 1, 1};
        return colorTransform;
    }

    public void applyColorTransform() {
        updateColorTransform();
    }

    /** Recomputes the composite colour transform (and its subtree's). */
    public void updateColorTransform() {
        float[] p = parent == null ? null : parent.getCompositeColorTransform();
        float[] own = colorTransform;
        if (p == null || own == null) {
            compositeColorTransform = own != null ? own : p;
            return;
        }
        // parent(own(x)): multipliers multiply, own offsets are scaled by the parent's multipliers
        float[] c = new float[Math.max(p.length, own.length)];
        for (int i = 0; i < c.length; i++) {
            if (i < 4) c[i] = (i < p.length ? p[i] : 1) * (i < own.length ? own[i] : 1);
            else c[i] = (i - 4 < p.length ? p[i - 4] : 1) * (i < own.length ? own[i] : 0) + (i < p.length ? p[i] : 0);
        }
        compositeColorTransform = c;
    }
}
