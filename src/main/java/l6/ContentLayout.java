/*
 * Places every visible child at the same offset. Each child is shifted across, within the widest
 * child's width, by the inherited alignment, and the layout reports the size it needs.
 */
package l6;

import java.util.List;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.mp.pixi.DisplayObject;

/** Every child at the same offset, aligned across like the row layout. */
public class ContentLayout extends rs.lib.gl.ui.Layout {
    private float offsetX, offsetY;

    public void setOffsetX(float value) { offsetX = value; }
    public void setOffsetY(float value) { offsetY = value; }
    public void setOffset(float value) { offsetX = value; }

    @Override
    public float[] layout(LayoutContainer c, float width, float height) {
        List<DisplayObject> items = visibleChildren(c);
        float w = 0, h = 0;
        for (DisplayObject o : items) {
            w = Math.max(w, o.getWidth());
            h = Math.max(h, o.getHeight());
        }
        for (DisplayObject o : items) {
            // Example: the widest child is 100 and this one is 40. Centered, dx is 30;
            // end-aligned, 60; otherwise 0.
            float dx = align == ALIGN_CENTER ? (w - o.getWidth()) / 2 : align == ALIGN_END ? w - o.getWidth() : 0;
            o.setPosition(snap(offsetX + dx), snap(offsetY));
        }
        // An unset (NaN) side is the offset plus the largest child; a given side is returned as
        // is.
        return new float[]{Float.isNaN(width) ? offsetX + w : width, Float.isNaN(height) ? offsetY + h : height};
    }
}
