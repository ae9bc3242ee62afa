package rs.lib.mp.pixi;

/** A display object used as a control's background. */
public class Skin extends Container {
}
