/*
 * Squares the input keeping its sign, then scales it: (-2, 0.5) gives -2.
 */
package app.math;

public final class CurveUtil {

    public static final float scaleSquare(float x, float sensitivity) {
        return sensitivity * x * Math.abs(x);
    }

    private CurveUtil() { }
}
