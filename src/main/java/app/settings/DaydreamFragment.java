/*
 * Shows daydream help with no actions. It swaps in the tv_daydream_guidance layout and fills its
 * help view from an HTML string resource. That text's image tags named "settings" and "daydream"
 * become the matching settings icons through HelpImageGetter, and any other image source yields
 * null. Closing is never intercepted, and the breadcrumb is a fixed literal rather than the app
 * name string.
 */
package app.settings;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import java.util.List;

import locale.RtlConfig;

import yo.app.R;

@SuppressLint("NewApi")
public class DaydreamFragment extends BaseLeanbackFragment {
    
    /**
     * Maps an image source name to a drawable; any name other than the two known ones returns
     * null.
     */
    private class HelpImageGetter implements Html.ImageGetter {

        @Override
        public Drawable getDrawable(String source) {
            int id = 0;
            if (source.equals("settings")) {
                    id = R.drawable.ic_settings_white_24px;
            }
            else if (source.equals("daydream")) {
                    id = R.drawable.ic_settings_system_daydream_white_24px;
            }
            else {
                return null;
            }
            Drawable d = getResources().getDrawable(id);
            // Text image spans draw within the drawable's bounds, so they are set to its intrinsic
            // size.
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            return d;
        }

    };

	@Override
	public GuidanceStylist onCreateGuidanceStylist() {
		return new GuidanceStylist() {
			
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Guidance style) {
				// The base view comes from onProvideLayoutId's layout, which must contain
				// R.id.help.
				View view = super.onCreateView(inflater, container, style);
				TextView help = (TextView)view.findViewById(R.id.help); 

				// Compact mode with one line break between div blocks keeps the help text tight.
				help.setText(Html.fromHtml(getString(R.string.daydream_help), Html.FROM_HTML_MODE_COMPACT | Html.FROM_HTML_SEPARATOR_LINE_BREAK_DIV, new HelpImageGetter(), null));
				
				return view;
			}
			
			@Override
			public int onProvideLayoutId() {
				return R.layout.tv_daydream_guidance;
			}
			
		};
	}

	@Override
	public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
	}

	@Override
	public boolean interceptClose() {
		return false;
	}

	@Override
	public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
		return new GuidanceStylist.Guidance(RtlConfig.translate("Daydream"), null, "YoWindow", androidx.core.content.ContextCompat.getDrawable(getLifecycleActivity(), R.drawable.ic_settings_system_daydream_white_48dp));
	}

}
