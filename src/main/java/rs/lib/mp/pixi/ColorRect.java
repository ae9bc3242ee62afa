package rs.lib.mp.pixi;

/** A rectangle of one colour, as a sprite without texture. */
public class ColorRect extends Sprite {
}
