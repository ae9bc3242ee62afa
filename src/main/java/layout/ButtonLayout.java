package layout;

/** Buttons in a row. */
public class ButtonLayout extends rs.lib.gl.ui.Layout {
}
