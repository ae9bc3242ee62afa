package rs.lib.mp.pixi;

/** A filled rectangle of the size set. */
public class FilledRect extends Quad {
}
