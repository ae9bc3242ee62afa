package rs.lib.gl.ui;

import java.util.ArrayList;
import java.util.List;
import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.pixi.DisplayObject;

/**
 * Places the visible children of a {@link LayoutContainer} and gives the size they take. The
 * children are laid out one after another along an axis (a row, or a column when vertical) with
 * a gap, inside paddings, and aligned across the axis: 1 start, 2 (or 5) centre, 3 end.
 * Subclasses set the axis or lay out otherwise.
 */
public class Layout {
    public static final int ALIGN_START = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_END = 3;

    public boolean pixelSnap;
    public boolean alignCenter;
    protected boolean vertical;
    protected float gap;
    protected float paddingLeft, paddingRight, paddingTop, paddingBottom;
    protected int align = ALIGN_START;

    public void setGap(float value) { gap = value; }
    public void setSpacing(float value) { gap = value; }
    public void setAlign(int value) { align = value; }

    public void setPadding(float value) {
        paddingLeft = paddingRight = paddingTop = paddingBottom = value;
    }

    public void setPaddingLeft(float value) { paddingLeft = value; }
    public void setPaddingRight(float value) { paddingRight = value; }
    public void setPaddingTop(float value) { paddingTop = value; }
    public void setPaddingBottom(float value) { paddingBottom = value; }
    public void setTopMargin(float value) { paddingTop = value; }

    protected static List<DisplayObject> visibleChildren(LayoutContainer c) {
        ArrayList<DisplayObject> list = new ArrayList<>();
        for (DisplayObject o : c.getChildren()) {
            if (!o.isVisible()) continue;
            if (o instanceof Control) ((Control) o).validate();
            list.add(o);
        }
        return list;
    }

    protected float snap(float v) {
        return pixelSnap ? Math.round(v) : v;
    }

    /**
     * Places the children within the given size (NaN: as large as they need) and returns the
     * size taken, {width, height}.
     */
    public float[] layout(LayoutContainer c, float width, float height) {
        List<DisplayObject> items = visibleChildren(c);
        float along = 0, across = 0;
        for (DisplayObject o : items) {
            along += vertical ? o.getHeight() : o.getWidth();
            across = Math.max(across, vertical ? o.getWidth() : o.getHeight());
        }
        if (items.size() > 1) along += gap * (items.size() - 1);
        float padStart = vertical ? paddingTop : paddingLeft, padEnd = vertical ? paddingBottom : paddingRight;
        float crossStart = vertical ? paddingLeft : paddingTop, crossEnd = vertical ? paddingRight : paddingBottom;
        float total = padStart + along + padEnd, totalAcross = crossStart + across + crossEnd;
        float given = vertical ? height : width, givenAcross = vertical ? width : height;
        if (Float.isNaN(given)) given = total;
        if (Float.isNaN(givenAcross)) givenAcross = totalAcross;
        float pos = padStart + (alignCenter ? (given - total) / 2 : 0);
        float room = givenAcross - crossStart - crossEnd;
        for (DisplayObject o : items) {
            float size = vertical ? o.getHeight() : o.getWidth(), cross = vertical ? o.getWidth() : o.getHeight();
            float offset = align == ALIGN_CENTER || align == 5 ? (room - cross) / 2 : align == ALIGN_END ? room - cross : 0;
            if (vertical) o.setPosition(snap(crossStart + offset), snap(pos));
            else o.setPosition(snap(pos), snap(crossStart + offset));
            pos += size + gap;
        }
        return vertical ? new float[]{givenAcross, given} : new float[]{given, givenAcross};
    }
}
