package rs.lib.gl.ui;

/** Buttons placed by a layout. */
public class ButtonContainer extends LayoutContainer {
    public ButtonContainer(Layout layout) {
        super(layout);
    }
}
