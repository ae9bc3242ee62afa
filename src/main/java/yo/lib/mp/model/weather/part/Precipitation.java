/*
 * Precipitation data with string codes. A null mode means unknown, while "no" means reported dry,
 * so have() and isPrecipitating() differ exactly in the "no" case.
 */
package yo.lib.mp.model.weather.part;

/** mode: "no", "rain", "snow" or "hail"; intensity: "light", "regular" or "heavy"; probability 0..1. */
public class Precipitation {
    public String mode;
    public String intensity;
    /**
     * NaN means no probability was given.
     */
    public float probability = Float.NaN;
    public boolean isThunder;

    public boolean have() { return mode != null; }

    public boolean isPrecipitating() { return mode != null && !"no".equals(mode); }

    public void clear() { mode = null; intensity = null; probability = Float.NaN; isThunder = false; }

    /**
     * Copies all four fields, so this object becomes a full copy of p.
     */
    public void setContent(Precipitation p) { mode = p.mode; intensity = p.intensity; probability = p.probability; isThunder = p.isThunder; }
}
