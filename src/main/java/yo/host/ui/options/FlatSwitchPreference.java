package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreferenceCompat;

/** A switch row for which setSelectable(false) only drops the pressed background; a tap still switches it. */
public class FlatSwitchPreference extends SwitchPreferenceCompat {
    private boolean flat;

    public FlatSwitchPreference(Context context, AttributeSet attrs) {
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
