package yo.lib.mp.model.weather.part;

/** Cloud cover: "clear", "fair", "partlyCloudy", "mostlyCloudy" or "overcast"; null when unknown. */
public class Clouds {
    public String value;

    public float getCover() {
        if (value == null) return Float.NaN;
        switch (value) {
            case "clear": return 0;
            case "fair": return .25f;
            case "partlyCloudy": return .5f;
            case "mostlyCloudy": return .75f;
            default: return 1;
        }
    }
}
