package yo.lib.mp.model.weather.part;

/** The provider's page for the weather shown. */
public class WeatherLink {
    private final String url;

    public WeatherLink(String url) { this.url = url; }

    public String getUrl() { return url; }
}
