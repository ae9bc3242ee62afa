package yo.lib.mp.model.weather.part;

import yo.lib.mp.model.yodata.YoNumber;

public class Water {
    /**
     * NaN until a value is set, as with every YoNumber.
     */
    public final YoNumber swimmingTemperature = new YoNumber();
}
