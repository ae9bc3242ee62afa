package layout;

/** Children in a column. */
public class BoxLayout extends rs.lib.gl.ui.Layout {
    public BoxLayout() {
        vertical = true;
    }
}
