package yo.host.ui.options;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A settings sub-screen that shows one text under its title: the About screen, and the stand-ins
 * in stubs/ for screens whose own options are not part of this source.
 */
public abstract class TitledScreenActivity extends AppCompatActivity {
    protected abstract String getScreenTitle();

    /** The text the screen shows: its title unless a screen has more to say. */
    protected String getScreenText() {
        return getScreenTitle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getScreenTitle());
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText(getScreenText());
        setContentView(text);
    }
}
