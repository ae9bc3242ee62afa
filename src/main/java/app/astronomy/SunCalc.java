package app.astronomy;

import geo.EarthPosition;
import q6.SunRiseSetTime;

/**
 * The sun's place in the sky (degrees) at a GMT time, and a day's sunrise and sunset, by the usual
 * low-precision solar formulas (declination and equation of time from the day of the year).
 */
public class SunCalc {
    public static class SunPosition {
        public double elevation;
        public double azimuth;
    }

    private static final double RAD = Math.PI / 180;
    private static final long DAY_MS = 86400000L;
    private long time;
    private final SunPosition position = new SunPosition();

    public void setTime(long gmt) { time = gmt; }

    private static double[] declinationAndEquation(long gmt) {
        double d = (gmt / (double) DAY_MS) - 10957.5; // days since 2000-01-01 12:00 GMT
        double g = RAD * (357.529 + 0.98560028 * d);
        double q = 280.459 + 0.98564736 * d;
        double l = RAD * (q + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double e = RAD * (23.439 - 0.00000036 * d);
        double ra = Math.atan2(Math.cos(e) * Math.sin(l), Math.cos(l)) / RAD;
        double eqMinutes = 4 * (((q - ra) % 360 + 540) % 360 - 180);
        return new double[]{Math.asin(Math.sin(e) * Math.sin(l)), eqMinutes};
    }

    public SunPosition getSunPosition(EarthPosition p) {
        double[] de = declinationAndEquation(time);
        double minutes = ((time % DAY_MS + DAY_MS) % DAY_MS) / 60000.0;
        double hourAngle = RAD * ((minutes + de[1] + 4 * p.getLongitude()) / 4 - 180);
        double lat = RAD * p.getLatitude();
        double sinEl = Math.sin(lat) * Math.sin(de[0]) + Math.cos(lat) * Math.cos(de[0]) * Math.cos(hourAngle);
        position.elevation = Math.asin(sinEl) / RAD;
        position.azimuth = (Math.atan2(Math.sin(hourAngle), Math.cos(hourAngle) * Math.sin(lat) - Math.tan(de[0]) * Math.cos(lat)) / RAD + 180) % 360;
        return position;
    }

    /**
     * Sunrise and sunset of the local day that starts at dayStartGmt, as local ms (gmt + offset);
     * 0 for both in polar day or night.
     */
    public static SunRiseSetTime riseSet(long dayStartGmt, long offsetMs, EarthPosition p) {
        long noonGmt = dayStartGmt + DAY_MS / 2;
        double[] de = declinationAndEquation(noonGmt);
        double lat = RAD * p.getLatitude();
        double cosH = (Math.sin(RAD * -0.833) - Math.sin(lat) * Math.sin(de[0])) / (Math.cos(lat) * Math.cos(de[0]));
        if (cosH < -1 || cosH > 1) return new SunRiseSetTime(0, 0);
        double h = Math.acos(cosH) / RAD;
        double solarNoonMinutes = 720 - 4 * p.getLongitude() - de[1];
        long utcDay = Math.floorDiv(noonGmt, DAY_MS) * DAY_MS;
        long rise = utcDay + (long) ((solarNoonMinutes - 4 * h) * 60000) + offsetMs;
        long set = utcDay + (long) ((solarNoonMinutes + 4 * h) * 60000) + offsetMs;
        return new SunRiseSetTime(rise, set);
    }
}
