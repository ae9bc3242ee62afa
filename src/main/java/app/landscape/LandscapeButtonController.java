/*
 * Drives the landscape button: sizes it and sets its icon, chooses the icon colour from a flag
 * derived from stored options, and opens landscape options or the organizer when it is pressed.
 * layoutButton sets the initial state and subscribes to option changes. Those changes are queued
 * onto the GL screen's thread, while press handling and navigation are posted to the main thread.
 * onShow and onHide toggle blinking and force the flag. dispose stops queued updates and removes
 * the options subscription.
 */
package app.landscape;

import base.AnalyticsEvents;
import platform.Platform;

import java.util.HashMap;

import app.guide.GuideController;
import app.landscape.organizer.MainFragment;

import kotlin.Unit;

import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.ButtonSkin;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.TextureAtlas;

import common.Analytics;
import common.BuildConfig;

import options.GeneralOptions;

import signal.Signal;

import time.TimeUtil;

import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.repository.Options;

public class LandscapeButtonController {
	private ScreenContext context;
	private boolean disposed = false;
	private boolean hidden = false;
	private GuideController guideController;
	private EventDispatcher visibilityListener = new EventDispatcher<Event>() {

		// Queued work can run after dispose, so the disposed check turns it into a no-op.
		private Unit updateHidden() {
			if (disposed) {
				return null;
			}
			updateHiddenState();
			return null;
		}

		@Override
		public void onEvent(Event event) {
			context.getGlScreen().getThreadController().queue(() -> updateHidden());
		}
	};
	private boolean forceVisible;
	private EventDispatcher clickListener = new EventDispatcher<Event>() {

		private Unit click() {
			if (context.getApp().isDisposing()) {
				return null;
			}

			GeneralOptions.markLandscapeButtonPressed();
			Options.getWrite().apply();

			return null;
		}


		@Override
		public void onEvent(Event event) {
			Platform.getInstance().getMainThread().post(() -> click());
			buttonAction.run();
		}
	};

	public LandscapeButtonController(ScreenContext context) {
		this.context = context;
	}

	/**
	 * The icon colour is reapplied only when the flag actually changes.
	 */
	private void setHidden(boolean hidden) {
		if (this.hidden == hidden) {
			return;
		}
		this.hidden = hidden;
		applyButtonColor();
	}

	private void updateHiddenState() {
		long now = TimeUtil.now();
		long lastGuideTime = GeneralOptions.getLandscapeButtonPressTime();
		// 2592000000 ms = 30 days
		boolean notReadYet = TimeUtil.isUnset(lastGuideTime) || now > lastGuideTime + 2592000000L;
		// The flag is never set in restricted builds. Otherwise it is set when forced by onShow,
		// when the press time is unset or more than 30 days old, or when the button was never
		// pressed; a press 31 days ago therefore sets it again.
		setHidden(!BuildConfig.restricted && (forceVisible || notReadYet || !GeneralOptions.isLandscapeButtonPressed()));
	}

	private void applyButtonColor() {
		DisplayObject icon = context.getGlScreen().landscapeButton.getIcon();
		// With the flag set, the icon is tinted 0 and its colour transform is cleared; otherwise
		// it is tinted 0xffffff.
		if (hidden) {
			icon.setColor(0);
			icon.setColorTransform(null);
		} else {
			icon.setColor(0xffffff);
		}
	}

	public void dispose() {
		disposed = true;
		if (guideController != null) {
			guideController.dispose();
			guideController = null;
		}
		rs.lib.mp.event.EventSignal<Event> onChange = Options.getRead().onChange;
		// The options listener is removed only if layoutButton added it.
		if (onChange.has(visibilityListener)) {
			onChange.remove(visibilityListener);
		}
	}


	/**
	 * Returns the landscape button.
	 */
	public Button getButton() {
		return context.getGlScreen().landscapeButton;
	}

	public GuideController getGuideController() {
		return guideController;
	}

	/**
	 * Returns the HUD.
	 */
	public HudScreen getLandscapeView() {
		return context.getApp().getView().hud;
	}

	public void setGuideController(GuideController value) {
		// The guide controller may be set only once; passing null clears it and allows a new one
		// afterwards.
		if (value != null && guideController != null) throw new RuntimeException("myGuideController is already set");
		guideController = value;
	}

	public Runnable clickAction;

	public void layoutButton() {
		float scale = context.getApp().getView().hud.getStage().getUiManager().getScale();
		TextureAtlas atlas = CoreStage.getThreadInstance().uiAtlas;
		Button button = context.getGlScreen().landscapeButton;
		// Role 2 hides the button, but it is still sized and wired below.
		if (context.getApp().getRole() == 2) {
			button.setVisible(false);
		}
		// Minimum size is the context's button size times the UI scale; the width comes from the
		// GL screen.
		button.setMinWidth(context.buttonSize * scale);
		button.setMinHeight(context.buttonSize * scale);
		button.setWidth(context.getGlScreen().buttonWidth);
		Sprite bitmap = new Sprite(atlas.getTexture("landscape"));
		bitmap.setColor(0xFFFFFF);
		button.setIcon(bitmap);
		button.setAlphaKey("alpha");
		button.onAction.add(clickListener);

		// Computes the current state before subscribing, so the icon is right before any option
		// change arrives.
		updateHiddenState();
		Options.getRead().onChange.add(visibilityListener);
	}

    /**
     * Starts blinking and forces the flag on until onHide clears it.
     */
    public void onShow() {
		((ButtonSkin) context.getGlScreen().landscapeButton.getDefaultSkin()).startBlinking();

		forceVisible = true;
		updateHiddenState();
    }

    public void onHide() {
		((ButtonSkin) context.getGlScreen().landscapeButton.getDefaultSkin()).stopBlinking();

		forceVisible = false;
		updateHiddenState();
    }

	/**
	 * Field initializers run in textual order, so both fields end up holding this same Runnable.
	 * The clickAction declared above is null only until this line runs.
	 */
	public Runnable buttonAction = clickAction = new Runnable() {

		private Unit openLandscape() {
			// A press while the app is busy is dropped.
			if (context.getApp().isBusy()) {
				return null;
			}

			MainFragment fragment = (MainFragment) context.getApp().getMainFragment();
			// Restricted and embedded builds show the landscape options without logging analytics;
			// other builds log the action and open the organizer.
			if (BuildConfig.restricted || BuildConfig.embedded) {
				fragment.showLandscapeOptions();
			} else {
				HashMap<String, String> props = new HashMap<>();
				props.put("name", "button_open_landscape");
				Analytics.logEvent(AnalyticsEvents.ACTION, props);
				fragment.getLandscapeOrganizer().openLandscapeOrganizer(null, null);
			}

			return null;
		}

		@Override
		public void run() {
			Platform.getInstance().getMainThread().post(() -> openLandscape());
		}
	};
}
