/*
 * Groups wind speed, gust speed and direction, with an error message for the wind as a whole.
 * clear and setContent reset or copy every part in place.
 */
package yo.lib.mp.model.weather.part;

import yo.lib.mp.model.yodata.YoNumber;

public class Wind {
    public final WindSpeed speed = new WindSpeed();
    public final YoNumber gustsSpeed = new YoNumber();
    public final WindDirection direction = new WindDirection();
    public String error;

    /**
     * setValue(NaN) also clears the speed's error and calm flag. Direction's variable flag is
     * reset by hand because the number clear leaves it.
     */
    public void clear() { speed.setValue(Float.NaN); gustsSpeed.clear(); direction.clear(); direction.variable = false; error = null; }

    /**
     * setNumber copies both the value and its error.
     */
    public void setContent(Wind w) { speed.setContent(w.speed); gustsSpeed.setNumber(w.gustsSpeed); direction.setContent(w.direction); error = w.error; }

    @Override
    public String toString() { return "speed=" + speed + ", gusts=" + gustsSpeed + ", direction=" + (direction.variable ? "variable" : direction.toString()); }
}
