package yo.lib.mp.model.weather.part;

public class UltraVioletIndex {
    public int value = -1;

    /**
     * The default -1, and any negative value, counts as not provided.
     */
    public boolean isProvided() { return value >= 0; }
}
