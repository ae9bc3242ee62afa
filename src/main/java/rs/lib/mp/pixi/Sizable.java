package rs.lib.mp.pixi;

/** Something that takes an explicit size. */
public interface Sizable {
    void setSize(float width, float height);
}
