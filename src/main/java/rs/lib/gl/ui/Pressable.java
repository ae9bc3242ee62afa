package rs.lib.gl.ui;

/** The name part of the callers give {@link IPressable}. */
public interface Pressable extends IPressable {
}
