package rs.lib.gl.ui;

/** A skin that shows whether its control is pressed. */
public interface IPressable {
    void setPressed(boolean value);
}
