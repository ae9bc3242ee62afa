package yo.lib.mp.model.weather.part;

import yo.lib.mp.model.yodata.YoNumber;

/** Where the wind blows from, in degrees; [variable] when it has no steady direction. */
public class WindDirection extends YoNumber {
    public boolean variable;

    public void setContent(WindDirection d) { setNumber(d); variable = d.variable; }
}
