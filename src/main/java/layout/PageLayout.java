/*
 * Lays visible children in a grid whose cells take the largest child's size, widened to share a
 * given width. It returns the size the grid fills.
 */
package layout;

import java.util.List;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.mp.pixi.DisplayObject;

/** Children in a grid of {@link #setColumns} columns (unset: all in one row, pages side by side), each cell as large as the largest child. */
public class PageLayout extends rs.lib.gl.ui.Layout {
    private int columns;

    public void setColumns(int value) { columns = Math.max(1, value); }

    @Override
    public float[] layout(LayoutContainer c, float width, float height) {
        List<DisplayObject> items = visibleChildren(c);
        // With columns unset (0), all children go in one row; with no children it falls back to
        // one column.
        int columns = this.columns > 0 ? this.columns : Math.max(1, items.size());
        float cellW = 0, cellH = 0;
        for (DisplayObject o : items) {
            cellW = Math.max(cellW, o.getWidth());
            cellH = Math.max(cellH, o.getHeight());
        }
        // Example: width 330, padding 5+5, gap 10 and 3 columns give each cell at least
        // (330-10-20)/3 = 100.
        if (!Float.isNaN(width)) cellW = Math.max(cellW, (width - paddingLeft - paddingRight - gap * (columns - 1)) / columns);
        // Ceiling division: 7 items in 3 columns make 3 rows.
        int rows = (items.size() + columns - 1) / columns;
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setPosition(snap(paddingLeft + (i % columns) * (cellW + gap)), snap(paddingTop + (i / columns) * (cellH + gap)));
        }
        float w = paddingLeft + columns * cellW + (columns - 1) * gap + paddingRight;
        float h = paddingTop + rows * cellH + Math.max(0, rows - 1) * gap + paddingBottom;
        return new float[]{Float.isNaN(width) ? w : width, Float.isNaN(height) ? h : height};
    }
}
