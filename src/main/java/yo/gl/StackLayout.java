package yo.gl;

import rs.lib.gl.ui.Layout;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.mp.pixi.DisplayObject;

/**
 * Children stacked one after another in a direction: 0 left to right, 1 top to bottom, 2 right to
 * left, 3 bottom to top (the first child at the bottom).
 */
public class StackLayout extends Layout {
    private int direction;

    public int getDirection() { return direction; }

    public void setDirection(int value) {
        direction = value;
        vertical = value == 1 || value == 3;
    }

    @Override
    public float[] layout(LayoutContainer c, float width, float height) {
        float[] size = super.layout(c, width, height);
        if (direction != 2 && direction != 3) return size;
        // Reversed directions mirror the positions along the axis.
        for (DisplayObject o : visibleChildren(c)) {
            if (vertical) o.setY(snap(size[1] - o.getY() - o.getHeight()));
            else o.setX(snap(size[0] - o.getX() - o.getWidth()));
        }
        return size;
    }
}
