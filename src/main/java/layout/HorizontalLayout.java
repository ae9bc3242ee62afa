package layout;

/** Children in a row. */
public class HorizontalLayout extends rs.lib.gl.ui.Layout {
}
