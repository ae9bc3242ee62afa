package yo.lib.mp.model.yodata;

/** A weather number: NaN when the server gave none; [error] when it gave a wrong one. */
public class YoNumber {
    public float value = Float.NaN;
    public String error;

    public float getValue() { return value; }

    public void setValue(float v) { value = v; error = null; }

    public boolean isProvided() { return !Float.isNaN(value) && error == null; }

    public void clear() { value = Float.NaN; error = null; }

    public void setNumber(YoNumber n) { value = n.value; error = n.error; }

    /** Moves the value toward n's by the fraction k (0..1); a missing end keeps the start. */
    public void interpolate(YoNumber n, float k) {
        if (!Float.isNaN(value) && !Float.isNaN(n.value)) value += (n.value - value) * k;
    }

    @Override
    public String toString() { return error != null ? "error=" + error : Float.toString(value); }
}
