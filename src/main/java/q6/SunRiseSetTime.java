package q6;

/** Sunrise and sunset of one day, as local time ms; 0 when the sun does not rise or set that day. */
public class SunRiseSetTime {
    private final long sunrise;
    private final long sunset;

    public SunRiseSetTime(long sunrise, long sunset) {
        this.sunrise = sunrise;
        this.sunset = sunset;
    }

    public long sunrise() { return sunrise; }

    public long sunset() { return sunset; }

    public long getSunrise() { return sunrise; }

    public long getSunset() { return sunset; }
}
