package rs.lib.gl.ui;

/** A {@link Button} under the name part of the callers use. */
public class GlButton extends Button {
}
