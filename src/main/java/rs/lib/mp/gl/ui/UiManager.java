package rs.lib.mp.gl.ui;

import android.content.res.Resources;
import java.util.HashMap;
import java.util.LinkedHashSet;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventSignal;
import rs.lib.mp.pixi.Stage;

/**
 * The UI state of a stage: the scale of dp to pixels, the theme that dresses new controls, the
 * style values of the current colour scheme, focus, and the queue of controls to lay out. The
 * queue is validated in the next turn of the stage's thread and before each frame.
 */
public class UiManager {
    private final Stage stage;
    private float density = Resources.getSystem().getDisplayMetrics().density;
    private ControlTheme theme;
    private Object scheme = "default";
    private final HashMap<String, Object> style = new HashMap<>();
    private final EventSignal<Event> onChange = new EventSignal<>();
    private final UiFocusManager focusManager;
    private final LinkedHashSet<Control> invalid = new LinkedHashSet<>();
    private boolean validateQueued;
    private rs.lib.mp.pixi.DisplayObject currentDialog;

    public UiManager(Stage stage) {
        this.stage = stage;
        focusManager = new UiFocusManager(stage);
        style.put("color", 0xffffff);
        style.put("alpha", 1f);
        style.put("backgroundColor", 0x000000);
        style.put("backgroundAlpha", 0.4f);
        style.put("darkBackgroundColor", 0x000000);
        style.put("darkBackgroundAlpha", 0.6f);
        style.put("minorColor", 0xcccccc);
        style.put("focusColor", 0xffa500);
        style.put("highlightColor", 0xffd700);
    }

    public Stage getStage() { return stage; }

    public float getDensity() { return density; }
    public float getScale() { return density; }
    public float getDpiScale() { return density; }

    /** Applies to controls themed after the change. */
    public void setDensity(float value) { density = value; }

    public ControlTheme getTheme() { return theme; }
    public ControlTheme getSkin() { return theme; }
    public ControlTheme getFontStyles() { return theme; }

    public void setTheme(ControlTheme value) {
        if (theme == value) return;
        theme = value;
        onChange.dispatch(new Event("themeChange"));
    }

    public Object getScheme() { return scheme; }

    /** A new colour scheme with its style values; values not given keep theirs. */
    public void setScheme(Object name, java.util.Map<String, Object> values) {
        scheme = name;
        if (values != null) style.putAll(values);
        onChange.dispatch(new Event("schemeChange"));
    }

    public void setStyleValue(String key, Object value) { style.put(key, value); }

    public Object getStyleValue(String key) { return style.get(key); }

    public int getColor(String key) { return ((Number) require(key)).intValue(); }
    public int getInt(String key) { return ((Number) require(key)).intValue(); }
    public float getAlpha(String key) { return ((Number) require(key)).floatValue(); }
    public float getFloat(String key) { return ((Number) require(key)).floatValue(); }

    private Object require(String key) {
        Object v = style.get(key);
        if (v == null) throw new IllegalArgumentException("No style value " + key);
        return v;
    }

    /** Theme and scheme changes, under the names the callers use. */
    public EventSignal<Event> getOnChange() { return onChange; }
    public EventSignal<Event> getOnThemeChange() { return onChange; }
    public EventSignal<Event> getOnSchemeChange() { return onChange; }

    public UiFocusManager getFocusManager() { return focusManager; }

    /** The dialog shown on the stage, if any. */
    public rs.lib.mp.pixi.DisplayObject getCurrentDialog() { return currentDialog; }
    public void setCurrentDialog(rs.lib.mp.pixi.DisplayObject value) { currentDialog = value; }

    public void invalidateControl(Control control) {
        invalid.add(control);
        if (validateQueued) return;
        validateQueued = true;
        stage.getThreadController().queue(this::validate);
    }

    /** Lays out the queued controls; a control invalidated while laid out is laid out again. */
    public void validate() {
        validateQueued = false;
        for (int round = 0; !invalid.isEmpty() && round < 100; round++) {
            Control[] batch = invalid.toArray(new Control[0]);
            invalid.clear();
            for (Control c : batch) c.validate();
        }
    }
}
