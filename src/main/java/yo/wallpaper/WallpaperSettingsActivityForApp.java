package yo.wallpaper;

import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import locale.RtlConfig;

/**
 * Wallpaper settings opened from the app's settings (extra "inApp"): its button finishes with
 * result 7, which the settings hand on so the main screen opens the live-wallpaper chooser.
 */
public class WallpaperSettingsActivityForApp extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(RtlConfig.localize("Wallpaper"));
        Button button = new Button(this);
        button.setText(RtlConfig.localize("Set Wallpaper"));
        button.setOnClickListener(v -> {
            setResult(7);
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(button);
        setContentView(layout);
    }
}
