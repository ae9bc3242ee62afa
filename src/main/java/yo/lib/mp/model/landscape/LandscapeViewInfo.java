package yo.lib.mp.model.landscape;

/** One view of a landscape (the default one, or e.g. the night view): its manifest and its water state. */
public class LandscapeViewInfo {
    public static final String ID_NIGHT = "night";

    public final LandscapeInfo landscapeInfo;
    public final String id;
    private LandscapeViewManifest manifest;
    public boolean hasManifest;
    private final WaterInfo water;

    public LandscapeViewInfo(LandscapeInfo landscapeInfo, LandscapeViewManifest manifest) {
        this.landscapeInfo = landscapeInfo;
        this.id = manifest.id;
        this.manifest = manifest;
        hasManifest = true;
        water = manifest.water != null ? new WaterInfo(this) : null;
        if (water != null) water.config = manifest.water;
    }

    public String getId() { return id; }

    public LandscapeViewManifest getManifest() { return manifest; }

    public LandscapeInfo getLandscapeInfo() { return landscapeInfo; }

    public WaterInfo getWater() { return water; }

    public boolean isNight() { return ID_NIGHT.equals(id); }

    /** Something of the view changed: the landscape info is to be saved. */
    public void invalidate() { landscapeInfo.invalidate(); }
}
