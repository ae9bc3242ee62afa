/*
 * A sprite whose light colour is simply its display colour under another name: both accessors read
 * and write that same value.
 */
package rs.lib.mp.pixi;

/** A sprite tinted with {@link #getColorLight()}. */
public class LightSprite extends Sprite {
    public LightSprite() {
    }

    public LightSprite(Texture texture) {
        super(texture);
    }

    public int getColorLight() { return getColor(); }
    public void setColorLight(int value) { setColor(value); }
}
