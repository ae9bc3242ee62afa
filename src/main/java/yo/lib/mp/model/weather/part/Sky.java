/*
 * Groups clouds and precipitation; both are final, so clear and setContent change their contents
 * in place rather than replacing the objects.
 */
package yo.lib.mp.model.weather.part;

public class Sky {
    public final Clouds clouds = new Clouds();
    public final Precipitation precipitation = new Precipitation();

    public void clear() { clouds.value = null; precipitation.clear(); }

    public void setContent(Sky s) { clouds.value = s.clouds.value; precipitation.setContent(s.precipitation); }
}
