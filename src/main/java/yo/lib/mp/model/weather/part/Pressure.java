package yo.lib.mp.model.weather.part;

import yo.lib.mp.model.yodata.YoNumber;

/** Pressure in hPa and its trend in hPa per hour (NaN when unknown). */
public class Pressure extends YoNumber {
    public float trend = Float.NaN;

    public void setContent(Pressure p) { setNumber(p); trend = p.trend; }

    @Override
    public void clear() { super.clear(); trend = Float.NaN; }
}
