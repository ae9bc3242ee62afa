package rs.lib.mp.gl.display;

/** Something whose pending changes are applied on request. */
public interface Applicable {
    void apply();
}
