package rs.lib.mp.pixi;

/** A sprite under the name part of the callers use. */
public class Image extends Sprite {
    public Image() {
    }

    public Image(Texture texture) {
        super(texture);
    }
}
