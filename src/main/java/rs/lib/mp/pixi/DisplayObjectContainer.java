/*
 * Keeps an ordered list of children, with the last one on top, and keeps each child's parent link,
 * stage membership and composite colour transform in step as children are added, moved and
 * removed. Adding a child to a container that is on stage runs the child's stage-added hooks.
 * Removing a child runs its stage-removed hooks before it leaves the list, so those hooks still
 * see its parent and stage. When no size or hit rect is set, size and hit tests are worked out
 * from the visible children.
 */
package rs.lib.mp.pixi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A display object with children, drawn and hit in order: the last child is on top. Its size is
 * the extent of its visible children unless a size is set.
 */
public class DisplayObjectContainer extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();
    /**
     * A live read-only view of children, so callers see every change but cannot edit the list
     * themselves.
     */
    private final List<DisplayObject> readOnlyChildren = Collections.unmodifiableList(children);
    /**
     * NaN means no size was set, so getWidth and getHeight measure the children; hitTest treats a
     * non-NaN explicitWidth as a set size.
     */
    private float explicitWidth = Float.NaN, explicitHeight = Float.NaN;

    public List<DisplayObject> getChildren() {
        return readOnlyChildren;
    }

    public int getNumChildren() {
        return children.size();
    }

    public DisplayObject getChildAt(int index) {
        return children.get(index);
    }

    public int getChildIndex(DisplayObject child) {
        return children.indexOf(child);
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    /** A child that already has a parent is taken from it first. */
    public void addChildAt(DisplayObject child, int index) {
        if (child == this) throw new IllegalArgumentException("Cannot add a container to itself");
        // Moving a child within this container: removing it first shifts later indices down, so
        // [A,B,C,D] with B moved to 3 becomes [A,C,D], then index 2, giving [A,C,B,D].
        if (child.parent == this) {
            int old = children.indexOf(child);
            children.remove(old);
            if (index > old) index--;
            // Math.min turns an index past the end into an append; the parent does not change, so
            // no stage hooks or colour update run.
            children.add(Math.min(index, children.size()), child);
            return;
        }
        // Taking the child from its old parent runs its stage-removed hooks there first.
        if (child.parent != null) child.parent.removeChild(child);
        children.add(Math.min(index, children.size()), child);
        child.parent = this;
        // The composite colour depends on the new parent's, so it is recomputed only after parent
        // is set.
        child.updateColorTransform();
        Stage stage = getStage();
        if (stage != null) child.stageAdded(stage);
        doAfterChildrenAdded();
    }

    public void removeChild(DisplayObject child) {
        int i = children.indexOf(child);
        if (i == -1) throw new IllegalArgumentException("Not a child, " + child + " of " + this);
        // Hooks run while the child still has its parent and stage.
        child.stageRemoved();
        children.remove(child);
        child.parent = null;
    }

    public DisplayObject removeChildAt(int index) {
        DisplayObject child = children.get(index);
        removeChild(child);
        return child;
    }

    public void removeChildren() {
        // Walks from the end so removals don't shift the indices still to visit.
        for (int i = children.size() - 1; i >= 0; i--) removeChild(children.get(i));
    }

    public boolean contains(DisplayObject child) {
        for (DisplayObject o = child; o != null; o = o.parent) {
            if (o == this) return true;
        }
        return false;
    }

    public DisplayObject getChildByNameOrNull(String name) {
        for (DisplayObject c : children) {
            // name must not be null, since equals is called on it.
            if (name.equals(c.name)) return c;
        }
        return null;
    }

    public DisplayObject getChildByName(String name) {
        DisplayObject c = getChildByNameOrNull(name);
        if (c == null) throw new IllegalStateException("No child named " + name + " in " + this);
        return c;
    }

    protected void doAfterChildrenAdded() {
    }

    @Override
    void afterStageAdded(Stage s) {
        // A snapshot, because a hook may add or remove children; the parent check skips a child
        // that an earlier hook took out.
        for (DisplayObject c : children.toArray(new DisplayObject[0])) {
            if (c.parent == this) c.stageAdded(s);
        }
    }

    @Override
    void beforeStageRemoved() {
        // A snapshot too; children leave the stage before this container's own hooks run.
        for (DisplayObject c : children.toArray(new DisplayObject[0])) c.stageRemoved();
    }

    @Override
    void disposeChildren() {
        // A snapshot, since each dispose removes that child from this list.
        for (DisplayObject c : children.toArray(new DisplayObject[0])) c.dispose();
    }

    @Override
    public float getWidth() {
        if (!Float.isNaN(explicitWidth)) return explicitWidth;
        // Rightmost visible edge, e.g. x 10, pivotX 4, scaleX 2, width 20 gives 10 - 8 + 20 = 22;
        // starting at 0 gives 0 when there are no children.
        float max = 0;
        for (DisplayObject c : children) {
            if (c.isVisible()) max = Math.max(max, c.getX() - c.getPivotX() * c.getScaleX() + c.getWidth());
        }
        return max;
    }

    @Override
    public void setWidth(float value) {
        explicitWidth = value;
    }

    @Override
    public float getHeight() {
        if (!Float.isNaN(explicitHeight)) return explicitHeight;
        float max = 0;
        for (DisplayObject c : children) {
            if (c.isVisible()) max = Math.max(max, c.getY() - c.getPivotY() * c.getScaleY() + c.getHeight());
        }
        return max;
    }

    @Override
    public void setHeight(float value) {
        explicitHeight = value;
    }

    /** With a hit rect or a set size, its own bounds; otherwise whether a visible child is hit. */
    @Override
    public boolean hitTest(float x, float y) {
        // A set height alone doesn't count; only a hit rect or a set width does.
        if (getHitRect() != null || !Float.isNaN(explicitWidth)) return super.hitTest(x, y);
        Point p = new Point();
        // Topmost child first.
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject c = children.get(i);
            if (!c.isVisible()) continue;
            toChild(c, x, y, p);
            if (c.hitTest(p.x, p.y)) return true;
        }
        return false;
    }

    /** Maps a point of this container's space into the child's local space. */
    static void toChild(DisplayObject c, float x, float y, Point out) {
        float r = c.getRotation();
        float cos = r == 0 ? 1 : (float) Math.cos(r), sin = r == 0 ? 0 : (float) Math.sin(r);
        float dx = x - c.getX(), dy = y - c.getY();
        // Undoes the child's transform: shift by its position, rotate by minus its rotation,
        // divide by scale, add pivot; x 10, scale 2, no pivot or rotation maps 30 to 10.
        float lx = cos * dx + sin * dy, ly = -sin * dx + cos * dy;
        out.x = lx / c.getScaleX() + c.getPivotX();
        out.y = ly / c.getScaleY() + c.getPivotY();
    }

    @Override
    public void updateColorTransform() {
        super.updateColorTransform();
        for (DisplayObject child : children) child.updateColorTransform();
    }
}
