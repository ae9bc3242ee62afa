package yo.lib.mp.model.landscape;

/** The user's state of a landscape in one screen orientation: the transform they chose (null: the default). */
public class LandscapeOrientationInfo {
    public final int orientation;
    public LandscapeTransform transform;

    public LandscapeOrientationInfo(int orientation) { this.orientation = orientation; }

    public LandscapeTransform getTransform() { return transform; }

    public void setTransform(LandscapeTransform t) { transform = t; }
}
