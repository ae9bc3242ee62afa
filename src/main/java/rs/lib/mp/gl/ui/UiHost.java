package rs.lib.mp.gl.ui;

/** Something that owns a {@link UiManager}: the stage. */
public interface UiHost {
    UiManager getUiManager();
}
