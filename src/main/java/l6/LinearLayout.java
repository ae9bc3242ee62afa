package l6;

/** Children in a column. */
public class LinearLayout extends rs.lib.gl.ui.Layout {
    public LinearLayout() {
        vertical = true;
    }
}
