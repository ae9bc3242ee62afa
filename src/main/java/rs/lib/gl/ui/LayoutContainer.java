package rs.lib.gl.ui;

import rs.lib.mp.gl.ui.Control;

/**
 * A control whose children are placed by a {@link Layout}. With auto size (the default) it takes
 * the size its children need; otherwise the size set.
 */
public class LayoutContainer extends Control {
    private final Layout layout;
    private boolean autoSize = true;

    public LayoutContainer(Layout layout) {
        this.layout = layout;
    }

    public Layout getLayout() { return layout; }

    public boolean isAutoSize() { return autoSize; }

    public void setAutoSize(boolean value) {
        autoSize = value;
        invalidate();
    }

    @Override
    protected void doLayout() {
        float[] size = layout.layout(this, autoSize ? getExplicitWidth() : getWidth(), autoSize ? getExplicitHeight() : getHeight());
        if (autoSize) setSizeInternal(size[0], size[1], false);
    }
}
