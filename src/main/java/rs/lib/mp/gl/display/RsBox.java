package rs.lib.mp.gl.display;

/** A {@link LayoutContainer} under the name part of the callers use. */
public class RsBox extends LayoutContainer {
}
