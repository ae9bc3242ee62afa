package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

/**
 * A settings row for which setSelectable(false) only drops the pressed background: the row still
 * takes clicks (androidx would ignore them), as the settings screen expects.
 */
public class FlatPreference extends Preference {
    private boolean flat;

    public FlatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelectable(boolean selectable) {
        flat = !selectable;
        super.setSelectable(true);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        if (flat) {
            holder.itemView.setBackground(null);
        }
    }
}
