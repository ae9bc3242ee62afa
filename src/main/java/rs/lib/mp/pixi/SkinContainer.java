package rs.lib.mp.pixi;

/** A skin made of parts that lays them out when its size is set; its size is NaN until then. */
public class SkinContainer extends Container {
    private float skinWidth = Float.NaN, skinHeight = Float.NaN;

    @Override
    public float getWidth() { return skinWidth; }

    @Override
    public float getHeight() { return skinHeight; }

    @Override
    public void setWidth(float value) { setSize(value, skinHeight); }

    @Override
    public void setHeight(float value) { setSize(skinWidth, value); }

    @Override
    public void setSize(float width, float height) {
        if (skinWidth == width && skinHeight == height) return;
        skinWidth = width;
        skinHeight = height;
        layout();
    }

    @Override
    public boolean hitTest(float x, float y) {
        return !Float.isNaN(skinWidth) && x >= 0 && y >= 0 && x < skinWidth && y < skinHeight;
    }

    public void layout() {
    }
}
