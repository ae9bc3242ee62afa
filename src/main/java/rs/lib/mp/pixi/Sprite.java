package rs.lib.mp.pixi;

/**
 * Draws a texture (or a frame of one). Its size is the texture's times the scale; setting a width
 * or height scales it. Without a texture it takes the size set.
 */
public class Sprite extends DisplayObject {
    private Texture texture;

    public Sprite() {
    }

    public Sprite(Texture texture) {
        this.texture = texture;
    }

    public Texture getTexture() { return texture; }
    public void setTexture(Texture value) { texture = value; }
    public void setSubTexture(Texture value) { texture = value; }

    @Override
    public float getWidth() {
        return texture == null ? super.getWidth() : texture.getWidth() * Math.abs(getScaleX());
    }

    @Override
    public float getHeight() {
        return texture == null ? super.getHeight() : texture.getHeight() * Math.abs(getScaleY());
    }

    @Override
    public void setWidth(float value) {
        if (texture == null || texture.getWidth() == 0) super.setWidth(value);
        else setScaleX(value / texture.getWidth());
    }

    @Override
    public void setHeight(float value) {
        if (texture == null || texture.getHeight() == 0) super.setHeight(value);
        else setScaleY(value / texture.getHeight());
    }

    /** Scaled textures hit within their texture rectangle. */
    @Override
    public boolean hitTest(float x, float y) {
        if (getHitRect() != null || texture == null) return super.hitTest(x, y);
        return x >= 0 && y >= 0 && x < texture.getWidth() && y < texture.getHeight();
    }
}
