/*
 * A sprite showing one frame of a fixed array of subtextures, starting on the first; it changes
 * frame only when gotoAndStop is called.
 */
package rs.lib.mp.pixi;

/** A sprite showing one of a sequence of frames. */
public class MovieClip extends Sprite {
    private final SubTexture[] frames;
    private int currentFrame;

    public MovieClip(SubTexture[] frames) {
        // An empty array leaves the sprite with no texture.
        super(frames.length == 0 ? null : frames[0]);
        this.frames = frames;
    }

    public SubTexture[] getSkinData() { return frames; }
    public int getTotalFrames() { return frames.length; }
    public int getCurrentFrame() { return currentFrame; }

    public void gotoAndStop(int frame) {
        currentFrame = frame;
        // frame must lie in 0 to getTotalFrames() - 1.
        setSubTexture(frames[frame]);
    }
}
