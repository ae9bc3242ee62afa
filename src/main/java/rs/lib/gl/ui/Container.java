package rs.lib.gl.ui;

/** A {@link LayoutContainer} under the name part of the callers use. */
public class Container extends LayoutContainer {
    public Container(Layout layout) {
        super(layout);
    }
}
