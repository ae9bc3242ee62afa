package yo.wallpaper;

import yo.host.ui.options.TitledScreenActivity;

/** Wallpaper settings opened from the app's settings (extra "inApp"). */
public class WallpaperSettingsActivityForApp extends TitledScreenActivity {
    @Override
    protected String getScreenTitle() {
        return "Wallpaper";
    }
}
