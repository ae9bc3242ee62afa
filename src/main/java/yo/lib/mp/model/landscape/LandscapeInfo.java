/*
 * Keeps one landscape's state under its id: the constructor derives a local file path from the
 * kind of id, setManifest rebuilds the view list, and toJson and fromJson carry the user's and
 * downloader's state through the saved collection. Edits stay on the instance until apply puts it
 * into LandscapeInfoCollection and marks its id changed; the collection's own apply then notifies
 * and saves. A copy used on another thread refreshes itself from the main thread's instance
 * through syncToMainInfo, which copies on the main thread and reports back on the task's thread.
 */
package yo.lib.mp.model.landscape;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import platform.Platform;
import rs.lib.mp.RsError;
import rs.lib.mp.task.Task2;
import time.TimeUtil;
import yo.lib.mp.model.LicenseManager;

/**
 * A landscape known to the program, by id: a server landscape's address, a content:// or file
 * path, an assets path, or a native landscape's name. Holds its manifest (views), where its files
 * are, and the user's and downloader's state. Changes are kept by [apply] into the collection.
 */
public class LandscapeInfo {
    public static final String ASSETS_PREFIX = "assets://";
    public static final String CONTENT_PREFIX = "content://";
    public static final String FILE_PREFIX = "file://";

    /** For Kotlin callers that name the static members through "Companion". */
    public static final class Companion {
        public static String normalizeId(String id) { return LandscapeInfo.normalizeId(id); }
    }
    public static final Companion Companion = new Companion();

    private final String id;
    private String localPath;
    private LandscapeManifest manifest;
    public boolean hasManifest;
    private final List<LandscapeViewInfo> views = new ArrayList<>();
    /**
     * Backs both the redownload and the reload accessors: the two pairs read and write this one
     * flag.
     */
    private boolean redownloadPending;
    private boolean notified;
    private boolean isNew;
    private long serverVersionCheckTimestamp;
    private long filesExpirationGmt;
    private Function0<Object> landscapeBuilder;
    private boolean invalid;
    private long trialTimestamp;
    private boolean rewardedTrial;
    /**
     * A TreeMap keeps the orientations sorted by number, so toJson writes the transforms in
     * ascending orientation order.
     */
    private final java.util.Map<Integer, LandscapeOrientationInfo> orientations = new java.util.TreeMap<>();

    public LandscapeInfo(String id) {
        this.id = id;
        if (isRemote(id)) localPath = LandscapeServer.resolveCachePath(LandscapeServer.parseShortId(id));
        else if (id.startsWith(FILE_PREFIX)) localPath = Uri.parse(id).getPath();
        else if (id.startsWith("/")) localPath = id;
        else if (isAssetsUrl(id)) localPath = id.substring(ASSETS_PREFIX.length());
    }

    public static String normalizeId(String id) {
        if (id == null) return null;
        String s = id.trim();
        return s.endsWith("/") && s.contains("://") ? s.substring(0, s.length() - 1) : s;
    }

    public static boolean isContentUrl(String id) { return id != null && id.startsWith(CONTENT_PREFIX); }

    public static boolean isAssetsUrl(String id) { return id != null && id.startsWith(ASSETS_PREFIX); }

    public static boolean isRemote(String id) { return LandscapeServer.isLandscapeUrl(id); }

    public static boolean isLocal(String id) { return id != null && (id.startsWith(FILE_PREFIX) || id.startsWith("/")); }

    /** Built into the program: not an address of any kind. */
    public static boolean isNative(String id) { return id != null && !id.contains("/") && !id.startsWith("#"); }

    /**
     * Checks the info's id, so a null info is not native.
     */
    public static boolean isNative(LandscapeInfo info) { return info != null && isNative(info.id); }

    public String getId() { return id; }

    public boolean isContentUri() { return isContentUrl(id); }

    public String getLocalPath() { return localPath; }

    public void setLocalPath(String path) { localPath = path; }

    public LandscapeManifest getManifest() { return manifest; }

    public void setManifest(LandscapeManifest m) {
        // Rebuilds the view list from scratch: index 0 is the manifest's default view, followed by
        // its views in manifest order. A null manifest leaves the list empty and hasManifest
        // false, so getDefaultView then returns null.
        manifest = m;
        hasManifest = m != null;
        views.clear();
        if (m == null) return;
        views.add(new LandscapeViewInfo(this, m.defaultView));
        for (LandscapeViewManifest v : m.views) views.add(new LandscapeViewInfo(this, v));
    }

    public LandscapeViewInfo getDefaultView() { return views.isEmpty() ? null : views.get(0); }

    public LandscapeViewInfo findViewById(String viewId) {
        // A null viewId matches the view whose id is null, which for manifests read by
        // LandscapeManifest.fromJson is the default view; the first match in list order wins.
        for (LandscapeViewInfo v : views) if (viewId == null ? v.id == null : viewId.equals(v.id)) return v;
        return null;
    }

    public boolean isRedownloadPending() { return redownloadPending; }

    public void setRedownloadPending(boolean b) { redownloadPending = b; }

    public boolean isReloadPending() { return redownloadPending; }

    public void setReloadPending(boolean b) { redownloadPending = b; }

    public boolean isNotified() { return notified; }

    public void setNotified(boolean b) { notified = b; }

    public boolean isNew() { return isNew; }

    public void setNew(boolean b) { isNew = b; }

    public long getServerVersionCheckTimestamp() { return serverVersionCheckTimestamp; }

    public void setServerVersionCheckTimestamp(long t) { serverVersionCheckTimestamp = t; }

    public long getFilesExpirationGmt() { return filesExpirationGmt; }

    public void setFilesExpirationGmt(long t) { filesExpirationGmt = t; }

    /** Builds a native landscape (set by the host for the built-in ones). */
    public Function0<Object> getLandscapeBuilder() { return landscapeBuilder; }

    public void setLandscapeBuilder(Function0<Object> f) { landscapeBuilder = f; }

    /** When a trial of this landscape began (GMT ms), 0: none. */
    public long getTrialTimestamp() { return trialTimestamp; }

    public void setTrialTimestamp(long t) { trialTimestamp = t; }

    /** The trial came from watching a rewarded video. */
    public boolean isRewardedTrial() { return rewardedTrial; }

    public void setRewardedTrial(boolean b) { rewardedTrial = b; }

    /** Whole days left of the trial (REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT from its start day); 0 without one or once over. */
    public int getTrialDaysCounter() {
        // Subtracts the days TimeUtil.daysBetween reports between now and the trial start from the
        // trial day count, then clamps at 0; with a count of 3 and 1 day between, this gives 2.
        if (trialTimestamp == 0) return 0;
        long age = TimeUtil.daysBetween(TimeUtil.now(), trialTimestamp);
        return (int) Math.max(0, LicenseManager.REWARDED_VIDEO_LANDSCAPE_TRIAL_DAY_COUNT - age);
    }

    /**
     * Sets the invalid flag, which apply clears; invalidateAll sets the same single flag.
     */
    public void invalidate() { invalid = true; }

    public void invalidateAll() { invalid = true; }

    /** The user's state for the orientation (Configuration.ORIENTATION_*). */
    public LandscapeOrientationInfo getOrientationInfo(int orientation) {
        LandscapeOrientationInfo o = orientations.get(orientation);
        // Creates and stores an empty entry on first request, so callers never get null and can
        // set its transform directly; fromJson and copyFrom fill transforms this way.
        if (o == null) orientations.put(orientation, o = new LandscapeOrientationInfo(orientation));
        return o;
    }

    /** Keeps the changes in the collection (saved by its apply). */
    public void apply() {
        // Replaces any info with the same id in the collection and marks the id changed. Nothing
        // is saved or dispatched until LandscapeInfoCollection.apply runs.
        invalid = false;
        LandscapeInfoCollection.put(this);
    }

    /** Copies the main thread's info of the same id into this (a copy for another thread); fails for an unknown id. */
    public Task2 syncToMainInfo() {
        LandscapeInfo self = this;
        return new Task2() {
            @Override
            protected void doStart() {
                // The collection lookup and the copy run on the main thread; the outcome is then
                // posted back to the task's own thread, so done or errorFinish is called there.
                Platform.getMainThread().post(() -> {
                    LandscapeInfo main = LandscapeInfoCollection.get(id);
                    if (main != null) self.copyFrom(main);
                    getThreadController().post(() -> {
                        // If the task finished while the main thread worked, the outcome is
                        // dropped, although the copy has already been made.
                        if (isFinished()) return;
                        // An id that the collection lacks leaves this info unchanged and fails the
                        // task.
                        if (main == null) errorFinish(new RsError("error", "unknown landscape " + id));
                        else done();
                    });
                });
            }
        };
    }

    public void copyFrom(LandscapeInfo o) {
        // Copies the saved fields, the builder and the manifest from o, but not id or invalid.
        // setManifest recomputes hasManifest and rebuilds the views as new LandscapeViewInfo
        // objects bound to this info.
        localPath = o.localPath;
        redownloadPending = o.redownloadPending;
        notified = o.notified;
        isNew = o.isNew;
        serverVersionCheckTimestamp = o.serverVersionCheckTimestamp;
        filesExpirationGmt = o.filesExpirationGmt;
        landscapeBuilder = o.landscapeBuilder;
        trialTimestamp = o.trialTimestamp;
        rewardedTrial = o.rewardedTrial;
        eggHuntStarted = o.eggHuntStarted;
        setManifest(o.manifest);
        // Clearing first drops the orientations that o lacks; entries come back only for o's
        // orientations, including those with a null transform, and each non-null transform goes
        // through new LandscapeTransform.
        orientations.clear();
        for (LandscapeOrientationInfo oi : o.orientations.values()) {
            getOrientationInfo(oi.orientation).transform = oi.transform == null ? null : new LandscapeTransform(oi.transform);
        }
    }

    public JSONObject toJson() throws JSONException {
        // Writes only non-default state: false flags and zero timestamps are left out, and putOpt
        // skips a null localPath, so fromJson's defaults restore them. The manifest, the builder
        // and the invalid flag are not written.
        JSONObject json = new JSONObject().put("id", id).putOpt("localPath", localPath);
        if (redownloadPending) json.put("redownloadPending", true);
        if (notified) json.put("notified", true);
        if (isNew) json.put("new", true);
        if (serverVersionCheckTimestamp != 0) json.put("serverVersionCheckTimestamp", serverVersionCheckTimestamp);
        if (filesExpirationGmt != 0) json.put("filesExpirationGmt", filesExpirationGmt);
        // rewardedTrial is written only alongside a nonzero trialTimestamp.
        if (trialTimestamp != 0) json.put("trialTimestamp", trialTimestamp).put("rewardedTrial", rewardedTrial);
        if (eggHuntStarted) json.put("eggHuntStarted", true);
        JSONObject t = new JSONObject();
        // Transforms are keyed by orientation number as a string, as in {"1": {...}}; orientations
        // without a transform are left out.
        for (LandscapeOrientationInfo o : orientations.values()) if (o.transform != null) t.put(Integer.toString(o.orientation), o.transform.toJson());
        if (t.length() > 0) json.put("transforms", t);
        return json;
    }

    public static LandscapeInfo fromJson(JSONObject json) throws JSONException {
        // Building through the constructor derives localPath from the id first, and a saved
        // localPath then overrides it. Missing keys give false or 0.
        LandscapeInfo info = new LandscapeInfo(json.getString("id"));
        info.localPath = json.optString("localPath", info.localPath);
        info.redownloadPending = json.optBoolean("redownloadPending", false);
        info.notified = json.optBoolean("notified", false);
        info.isNew = json.optBoolean("new", false);
        info.serverVersionCheckTimestamp = json.optLong("serverVersionCheckTimestamp", 0);
        info.filesExpirationGmt = json.optLong("filesExpirationGmt", 0);
        info.trialTimestamp = json.optLong("trialTimestamp", 0);
        info.rewardedTrial = json.optBoolean("rewardedTrial", false);
        info.eggHuntStarted = json.optBoolean("eggHuntStarted", false);
        JSONObject t = json.optJSONObject("transforms");
        if (t != null) {
            for (java.util.Iterator<String> it = t.keys(); it.hasNext(); ) {
                // A non-numeric key under "transforms" makes Integer.parseInt throw
                // NumberFormatException.
                String k = it.next();
                info.getOrientationInfo(Integer.parseInt(k)).transform = LandscapeTransform.fromJson(t.optJSONObject(k));
            }
        }
        return info;
    }

    @Override
    public String toString() {
        return "LandscapeInfo(" + id + (manifest != null ? ", " + manifest.name : "") + (localPath != null ? ", localPath=" + localPath : "") + ")";
    }

    /** The main thread's info of the same id (this one when the collection has none). */
    public LandscapeInfo getMainInfo() {
        // The collection's get normalizes the id before the lookup.
        LandscapeInfo main = LandscapeInfoCollection.get(id);
        return main != null ? main : this;
    }

    /** The user has been told of the egg hunt in this landscape. */
    public boolean eggHuntStarted;
}
