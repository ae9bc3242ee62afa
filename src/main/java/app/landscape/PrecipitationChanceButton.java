/*
 * Shows the precipitation chance for the current moment as a label plus a percentage in a
 * non-interactive horizontal container. The constructor builds the two buttons and the container,
 * subscribes to the moment model's changes and computes the first state. Each change re-runs
 * updateChance, which decides visibility, tells the host to re-layout only when visibility flips,
 * and fills in the texts. dispose must be called to remove the subscription.
 */
package app.landscape;

import app.core2.App;
import layout.HorizontalLayout;
import common.BuildConfig;
import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.SkinnedContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.gl.ui.UiManager;
import util.StringUtil;
import yo.lib.mp.model.weather.part.Precipitation;
import locale.RtlConfig;

public class PrecipitationChanceButton {
	private Button labelButton;
	private Button valueButton;
	private SkinnedContainer chanceView;

	private final EventDispatcher<Event> changeListener = b -> onForecastChanged(b);

	private HudScreen host;

	public PrecipitationChanceButton(HudScreen host) {
		this.host = host;
		UiManager uiManager = host.getStage().getUiManager();
		
		HorizontalLayout buttonTheme = new HorizontalLayout();
		buttonTheme.alignCenter = true;
		LayoutContainer leftSkin = new LayoutContainer(buttonTheme);
		
		this.labelButton = new Button();
		labelButton.name = "yo-transparent-button";
		labelButton.supportsRtl = true;
		// The label button ignores input; the value button keeps its default interactivity.
		labelButton.setInteractive(false);
		labelButton.init();

		labelButton.setSpacing(0);
		labelButton.getLabel().setFontStyle(uiManager.getTheme().getSmallFontStyle());

		leftSkin.addChild(this.labelButton);

		this.valueButton = new Button();
		valueButton.supportsRtl = true;
		valueButton.name = "yo-transparent-button";
		valueButton.init();

		// Zero minimum sizes let the value button shrink to its text.
		valueButton.setMinWidth(0f);
		valueButton.setMinHeight(0f);
		valueButton.getLabel().setFontStyle(uiManager.getTheme().getSmallFontStyle());

		leftSkin.addChild(this.valueButton);

		this.chanceView = new SkinnedContainer(leftSkin);
		chanceView.name = "precipitationChance";
		chanceView.supportsRtl = true;
		chanceView.setInteractive(false);
		chanceView.setVisible(false);

		host.getApp().getGlModel().getMomentModel().onChange.add(this.changeListener);
		chanceView.setVisible(false);
		
		updateChance();
	}

	private void onForecastChanged(Event e) {
		updateChance();
	}

	private void updateChance() {
		App app = host.getApp();
		Precipitation p = app.getGlModel().getMomentModel().weather.sky.precipitation;
		
		// NaN marks "no precipitation data" and hides the view below.
		float chance = p.have() ? p.probability : Float.NaN;

		// Review and screenshot builds always hide the view.
		boolean hidePrecipitationMode = BuildConfig.isReviewMode || BuildConfig.isScreenshotMode;

		boolean isVisible = !Float.isNaN(chance) && !hidePrecipitationMode;
		// The view is also hidden while a live transition is pending or when the host's view mode
		// is anything other than 0.
		if (app.getMomentController().isLiveTransitionPending()) {
			isVisible = false;
		}
		if (host.getViewMode() != 0) {
			isVisible = false;
		}

		// The host is invalidated only when visibility actually changes, avoiding a layout pass on
		// every model change.
		if (this.chanceView.isVisible() != isVisible) {
			this.chanceView.setVisible(isVisible);
			host.invalidate();
		}
		
		if (!isVisible) {
			return;
		}
		String label;
		// The precipitation mode picks the label: "rain" or "snow", any other value falls back to
		// a generic label.
		if (StringUtil.areEqual(p.mode, "rain")) {
			label = RtlConfig.translate("Rain chance");
		}
		else if (StringUtil.areEqual(p.mode, "snow")) {
			label = RtlConfig.translate("Snow chance");
		}
		else {
			label = RtlConfig.translate("Precipitation chance");
		}
		this.labelButton.setText(label);
		
		// Example: a probability of 0.666 gives 66.6, rounded to 67, shown as "67%".
		String value = Math.round(chance * 100) + "%";
		this.valueButton.setText(value);
	}

	public void dispose() {
		this.host.getApp().getGlModel().getMomentModel().onChange.remove(this.changeListener);
	}

	public Control getView() {
		return this.chanceView;
	}

	public void refresh() {
		updateChance();
	}
}
