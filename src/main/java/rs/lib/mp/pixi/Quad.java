package rs.lib.mp.pixi;

/** A filled rectangle of the size set; children draw over it. */
public class Quad extends Container {
    public Quad() {
        setSize(0, 0);
    }
}
