package rs.lib.mp.pixi;

/** A sprite under the name part of the callers use. */
public class Bitmap extends Sprite {
    public Bitmap() {
    }

    public Bitmap(Texture texture) {
        super(texture);
    }
}
