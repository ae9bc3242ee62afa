/*
 * A wind speed that derives its calm flag from the value each time the value is set.
 */
package yo.lib.mp.model.weather.part;

import yo.lib.mp.model.yodata.YoNumber;

/** Wind speed in m/s; [calm] below 0.5 m/s. */
public class WindSpeed extends YoNumber {
    public static final float CALM_SPEED = 0.5f;
    public boolean calm;

    /**
     * The absolute value is tested, so 0.3 and -0.3 are calm, 0.5 is not, and NaN is never calm.
     */
    @Override
    public void setValue(float v) { super.setValue(v); calm = !Float.isNaN(v) && Math.abs(v) < CALM_SPEED; }

    /**
     * setNumber bypasses setValue, so calm is copied rather than recomputed.
     */
    public void setContent(WindSpeed s) { setNumber(s); calm = s.calm; }
}
