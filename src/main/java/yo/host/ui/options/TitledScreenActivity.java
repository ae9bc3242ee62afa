package yo.host.ui.options;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * A settings sub-screen reached from the main settings list whose own options are not part of
 * this build: it shows its title and a short note.
 */
public abstract class TitledScreenActivity extends AppCompatActivity {
    protected abstract String getScreenTitle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getScreenTitle());
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText(getScreenTitle());
        setContentView(text);
    }
}
