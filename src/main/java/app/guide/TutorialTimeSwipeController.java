/*
 * Drives an on-screen tutorial that teaches swiping the landscape through time and then pressing
 * LIVE to return. It moves through idle, swipe, swipe-again, live and done states: two swipes that
 * each shift the moment by two hours or more lead to the live step, and the moment turning live
 * completes it. start2 builds the finger, arrow and hint on the HUD and attaches listeners; a 16
 * ms DelayedTimer animates the finger, and layout events reposition everything. stopTutorial
 * detaches all of it and dispatches finishedSignal; once the timer is gone, further calls only
 * reset the state.
 */
package app.guide;

import app.core2.App;

import app.landscape.HudScreen;

import time.DelayedTimer;

import device.DeviceFlags;

import platform.Logger;

import rs.lib.gl.ui.ButtonSkin;

import rs.lib.gl.ui.Button;

import rs.lib.mp.event.Event;

import rs.lib.mp.event.EventDispatcher;

import rs.lib.mp.gl.ui.Control;

import rs.lib.mp.gl.ui.UiManager;

import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.TextureAtlas;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.time.Moment;

import signal.Signal;

import ui.ViewController;

import yo.lib.gl.ui.timeBar.TimeBar;

import yo.lib.mp.gl.landscape.core.TouchController;

import locale.RtlConfig;

public class TutorialTimeSwipeController {
	/**
	 * State ids, entered in order from start2; showFinalHint sets stateDone and stopTutorial
	 * resets to stateIdle.
	 */
	private static int stateIdle = 0;
	private static int stateSwipe = 1;
	private static int stateSwipeAgain = 2;
	private static int stateLive = 3;
	private static int stateDone = 4;
	/**
	 * In stateLive each moment change checks whether the user has returned to live time.
	 */
	private EventDispatcher liveMomentListener = new EventDispatcher<Event>() {
			@Override
			public void onEvent(Event evt) {
				if (currentState != stateLive) return;
				Moment moment = screenView.getGlModel().getMomentModel().moment;
				if (moment.isLive()) {
					showFinalHint();
					return;
				}
			}
	};
	/**
	 * Registered on RtlConfig.onChange; hint text and layout are rebuilt through the app's thread
	 * controller.
	 */
	private EventDispatcher<Event> resizeListener = new EventDispatcher<Event>() {
    private void refresh() {
      TutorialTimeSwipeController.this.updateHint();
      TutorialTimeSwipeController.this.updateViews();
    }
		@Override
		public void onEvent(Event evt) {
		  screenView.getThreadController().execute(this::refresh);
		}
	};
	/**
	 * Registered on the HUD's after-layout event, so every layout pass repositions the tutorial
	 * views.
	 */
	private EventDispatcher layoutListener = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event event) {
			onMomentChanged(event);
		}
	};
	private EventDispatcher timerListener = new EventDispatcher<Event>() {

		@Override
		public void onEvent(Event event) {
			onTimerTick(event);
		}
		
	}; 
	/**
	 * A drag start hides the finger and remembers the moment time that the drag end measures
	 * against.
	 */
	private EventDispatcher hideListener = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event evt) {
			finger.setVisible(false);
			Moment moment = screenView.getGlModel().getMomentModel().moment;
			lastHiddenTime = moment.getTimeMs();
		}
	};
	private EventDispatcher showListener = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event evt) {
			// 0 means no drag has started yet, so a lone drag end is ignored.
			if (lastHiddenTime == 0) return;
			finger.setVisible(true);
			Moment moment = screenView.getGlModel().getMomentModel().moment;
			long dt = moment.getLocalTimeMs() - lastHiddenTime;
			// Integer division: a 3.5-hour shift gives 3 and counts, while 1 h 59 min gives 1 and
			// the swipe is ignored.
			long hours = dt / (60 * 60 * 1000);
			if (hours < 2) {
				return;
			}
			// The first long swipe switches to the swipe-again hint; the second moves on to the
			// LIVE step, unless the moment is already live, in which case the tutorial stops.
			if (hiddenCount == 0) {
				currentState = stateSwipeAgain;
				updateHint();
				updateViews();
			}
			hiddenCount++;
			if (hiddenCount >= 2) {
				if (!moment.isLive()) {
					removeHandlers();
					showSecondHint();
					return;
				}
				Logger.warn("TutorialTimeSwipeController, live step missing");
				stopTutorial();
			}
		}
	};
	
	public Signal finishedSignal = new Signal<>();
	public boolean paused = false;
	
	private App screenView;
	/**
	 * Holds UiScale.getScale(), multiplied with the stage UI manager scale for sprite sizes;
	 * locals named uiScale are the stage scale alone.
	 */
	private float uiScale;
	private Sprite finger;
	private Sprite swipeArrow;
	private Button hintLabel;
	private boolean started;
	private int currentState = stateIdle;
	/**
	 * Ticks every 16 ms while swiping; in stateDone it is rearmed as a 2000 ms delay before
	 * teardown.
	 */
	private DelayedTimer swipeTimer;
	private long swipeStartTime;
	/**
	 * Counts drag ends that shifted time by two hours or more.
	 */
	private int hiddenCount = 0;
	private long lastHiddenTime;
	/**
	 * Set only when the LIVE step completes, not on cancel or dispose.
	 */
	private boolean finished = false;

	public TutorialTimeSwipeController(App screenView) {
		EventDispatcher<Event> cancelListener = this::onLayoutChanged;
		this.screenView = screenView;
	}

	private void onMomentChanged(Event event) {
		updateViews();
	}

	private void onTimerTick(Event event) {
		advanceState();
	}

	private void onLayoutChanged(Event event) {
		stopTutorial();
	}
	
	/**
	 * Places the finger (LIVE step), hint and arrow for the current state from the stage size and
	 * UI scale, then advances the swipe animation one frame.
	 */
	private void updateViews() {
		ViewController view = screenView.getView();
		HudScreen screen = view.getHud();
		Stage stage = view.getStage();
		float uiScale = stage.getUiManager().getScale();
		int landscapeStageWidth = (int) stage.getWidth();

		boolean horizontal = stage.getWidth() >= stage.getHeight();

		int hintElementX = 0;
		int hintElementY;
		int topY = 0;
		
		if (currentState == stateLive) {
			Control buttonControl = screen.getLiveButtonController().getView();
			float offset = 5 * uiScale;
			// The finger hides when there is no LIVE button view to point at.
			finger.setVisible(buttonControl != null);
			if (finger.isVisible()) {
				buttonControl.validate();
				// A point 35 scaled px in from the button's left at its bottom edge is mapped from
				// the button's parent into the finger's parent coordinates.
				Point p = new Point(35 * uiScale, buttonControl.getY() + buttonControl.getHeight());
				
				buttonControl.parent.localToGlobal(p, p);
				Point local = finger.parent.globalToLocal(p);
				finger.setX(local.x);
				finger.setY(local.y + offset);
			}
		}
		hintLabel.apply();
		// Caps the hint width, e.g. stage 1080 at scale 2 gives min(1060, 600) = 600; it is
		// applied, invalidated and applied again so the measured size below reflects the new
		// width.
		hintLabel.getTextField().setMaxWidth(Math.min(stage.getWidth() - 10 * uiScale, 300 * uiScale));
		hintLabel.invalidate();
		hintLabel.apply();
		if (currentState == stateSwipe || currentState == stateSwipeAgain) {
			hintElementX = (int)(stage.getWidth()/2 - hintLabel.getWidth()/2);
			Control hud = screen.getHud();
			float hudShadowHeight = screen.getHud().getSwipeController().getShadowHeight();
			topY = (int)hud.getHeight();
			// On large horizontal screens the hint goes 25 scaled px below the time bar rather
			// than below the HUD.
			if (DeviceFlags.isLargeScreen && horizontal) {
				TimeBar timeBar = screen.getTimeBarController().getTimeBar();
				 topY = (int)(timeBar.getY() + timeBar.getHeight()) + (int)(25 * uiScale);
			}
			
			float vOffset = 5 * uiScale;
			topY = (int)((int)(topY + hudShadowHeight) + vOffset);
			// Paused drops the extra 5 scaled px gap.
			if (paused) topY -= vOffset;
		}
		else if (currentState == stateLive) {
			hintElementX = (int)(finger.getX() - finger.getPivotX() * finger.getScale());
			hintElementY = (int)(finger.getY() + finger.getHeight() + uiScale * 5);
			topY = hintElementY;
			// Horizontal layouts put the hint beside the finger, level with it, instead of below.
			if (horizontal) {
				hintElementX = (int)(finger.getX() - finger.getPivotX() * finger.getScale() + finger.getWidth());
				hintElementY = (int)finger.getY();
				topY = hintElementY;
			}
		}
		
		// In stateDone the label keeps its last position while it fades out.
		if (currentState != stateDone) {
			hintLabel.setX(hintElementX);
			hintLabel.setY(topY);
		}
		
		float vOffset = 5 * uiScale;
		topY = (int)(topY + (hintLabel.getHeight() + vOffset));
		
		// The arrow sits under the hint; its pivot is at half its width, so this x centres it on
		// the stage.
		if (currentState == stateSwipe || currentState == stateSwipeAgain) {
			swipeArrow.setY(topY);
			swipeArrow.setX((float)landscapeStageWidth / 2);

			advanceState();
		}
	}

	private void advanceState() {
		// The delayed tick in stateDone ends the tutorial; non-swipe states otherwise do nothing.
		if (currentState == stateDone) {
			swipeTimer.stop();
			stopTutorial();
			return;
		}
		
		if (currentState != stateSwipe && currentState != stateSwipeAgain) {
			return;
		}
		
		animateFinger();
	}

	private void animateFinger() {
		Stage stage = screenView.getView().getStage();
		UiManager uiManager = stage.getUiManager();
		int landscapeStageWidth = (int) stage.getWidth();
		float uiScale = uiManager.getScale();
		// The arrow alpha pulses once a second between 1 and 0.5: phase 0 gives 1 and phase 0.5
		// gives 0.5.
		float phase = (float)(System.currentTimeMillis() % 1000) / 1000;
		float alpha = Math.abs(phase - 0.5f) * 2 * 0.5f + 0.5f;
		if (paused) alpha = 1;
		swipeArrow.setAlpha(alpha);
		
		long dt = System.currentTimeMillis() - swipeStartTime;

		// The arrow keeps pulsing while the finger is hidden during a drag.
		if (!finger.isVisible()) {
			return;
		}
		
		// The finger slides along the arrow and grows at both ends of the gesture
		phase = Math.abs((float)(dt % 4000)/4000);
		// Paused freezes the pose at x1 with scale 1.
		if (paused) phase = 0.7f;
		float x0 = swipeArrow.getX() - swipeArrow.getWidth() / 2 + 20 * uiScale;
		float x1 = swipeArrow.getX() + swipeArrow.getWidth() / 2 + 20 * uiScale;
		float middleY = swipeArrow.getY() + swipeArrow.getHeight() / 2;
		float scaleFactor = 1;
		float x = x0;
		// Across each 4000 ms cycle: 0–5% pressed at x0 (1.3), 5–10% shrinking to 1, 10–70%
		// sliding to x1, 70–75% growing back, then held; e.g. phase 0.4 puts x halfway between x0
		// and x1.
		if (phase < 0.05) {
			scaleFactor = 1.3f;
		}
		else if (phase < 0.1) {
			scaleFactor = 1.3f - (phase - 0.05f) / 0.05f * 0.3f;
		}
		else if (phase < 0.7) {
			x = x0 + (x1 - x0) * (phase - 0.1f) / 0.6f;
		}
		else if (phase < 0.75) {
			x = x1;
			scaleFactor = 1 + (phase - 0.7f) / 0.05f * 0.3f;
		}
		else {
			x = x1;
			scaleFactor = 1.3f;
		}
		
		// Mirrors the position across the stage width, matching the arrow flipped in start2.
		if (RtlConfig.isRtl) x = landscapeStageWidth - x;
		finger.setX(x);
		finger.setY(middleY);
		finger.setScaleX(this.uiScale * scaleFactor * uiScale);
		finger.setScaleY(this.uiScale * scaleFactor * uiScale);
	}

	private void updateHint() {
		String text;
		if (currentState == stateSwipe) {
			text = RtlConfig.translate("Swipe the screen to see weather changes over time");
		}
		else if (currentState == stateSwipeAgain) {
			text = RtlConfig.translate("And one more time");
		}
		else if (currentState == stateLive) {
			text = RtlConfig.translate("Press the 'LIVE' button to return to current time");
		}
		else {
			text = RtlConfig.translate("Watch weather with pleasure");
		}
		hintLabel.setText(text);
	}

	/**
	 * Ends the LIVE step: stops the blinking, removes the finger, marks finished, fades the hint
	 * over 1000 ms and rearms the timer so its next tick tears down through advanceState.
	 */
	private void showFinalHint() {
		HudScreen screen = screenView.getView().getHud();
		ButtonSkin button = (ButtonSkin)screen.getLiveButtonController().getView().getDefaultSkin();
		button.stopBlinking();
		
		if (finger != null) {
			Sprite f = finger;
			finger.parent.removeChild(f);
			finger = null;
		}
		
		finished = true;
		currentState = stateDone;
		screen.showText(RtlConfig.translate("Watch weather with pleasure"));
		
		hintLabel.setTargetAlpha(0);
		hintLabel.setAlphaAnimationDuration(1000);
		updateViews();

		swipeTimer.stop();
		swipeTimer.setDelay(2000);
		swipeTimer.start();

	}

	/**
	 * Switches to the LIVE step: stops the swipe timer, straightens the finger and makes the LIVE
	 * button blink; the caller has already removed the drag listeners and arrow.
	 */
	private void showSecondHint() {
		ViewController view = screenView.getView();
		HudScreen screen = view.getHud();
		Stage stage = view.getStage();
		float uiScale = stage.getUiManager().getScale();
		swipeTimer.stop();
		currentState = stateLive;
		finger.setRotation(0);
		finger.setScaleX(this.uiScale * uiScale);
		finger.setScaleY(this.uiScale * uiScale);
		ButtonSkin button = (ButtonSkin)screen.getLiveButtonController().getView().getDefaultSkin();
		button.startBlinking();
		updateHint();
		updateViews();
	}

	/**
	 * Needs the arrow still attached, so stopTutorial calls this only from the swipe states.
	 */
	private void removeHandlers() {
		ViewController view = screenView.getView();
		HudScreen screen = view.getHud();
		TouchController touchController = screen.getLandscapeHost().getTouchController();
		touchController.onDragStart.remove(hideListener);
		touchController.onDragEnd.remove(showListener);
		
		Sprite ss = swipeArrow;
		ss.parent.removeChild(ss);
		swipeArrow = null;
	}

	private void stopTutorial() {
		// The state resets before the null check, but teardown and finishedSignal run only while
		// the timer exists, so a repeated stop does neither again.
		int prevState = currentState;
		currentState = stateIdle;
		if (swipeTimer == null) return;
		swipeTimer.stop();
		swipeTimer.onTick.remove(timerListener);
		swipeTimer = null;
		screenView.getView().getHud().getOnAfterLayout().remove(layoutListener);
		
		if (prevState == stateSwipe || prevState == stateSwipeAgain) {
			removeHandlers();
		}
		
		if (finger != null) {
			finger.parent.removeChild(finger);
			finger = null;
		}
		if (hintLabel != null) {
			hintLabel.parent.removeChild(hintLabel);
			hintLabel = null;
		}

		screenView.getGlModel().getMomentModel().moment.onChange.remove(liveMomentListener);
		RtlConfig.onChange.remove(resizeListener);
		finishedSignal.dispatch(null);
	}

	public void start2() {
		// A repeat call is only logged; an active controller returns here, while one stopped back
		// to idle builds everything again.
		if (started) Logger.error("TutorialTimeSwipeController start() for the second time");
		started = true;
		if (currentState != stateIdle) {
			Logger.info("TutorialTimeSwipeController is running");
			return;
		}
		ViewController view = screenView.getView();
		HudScreen screen = view.getHud();
		Stage stage = view.getStage();
		UiManager uiManager = stage.getUiManager();
		float uiScale = uiManager.getScale();
		this.uiScale = UiScale.getScale();
		TextureAtlas atlas = (TextureAtlas) screenView.getTutorialResult();
		finger = atlas.createSprite("finger");
		finger.setPivotX(72);
		finger.setPivotY(7);
		// Tilted 30 degrees for the swipe steps; the LIVE step resets the rotation.
		finger.setRotation((float)Math.PI/6);
		finger.setScaleX(this.uiScale * uiScale);
		finger.setScaleY(this.uiScale * uiScale);
		screen.addChild(finger);
		Sprite arrow = atlas.createSprite("swipe_arrow");
		swipeArrow = arrow;
		swipeArrow.setPivotX(swipeArrow.getWidth() / 2);
		swipeArrow.setScaleX(this.uiScale * uiScale);
		if (RtlConfig.isRtl) {
			// Negative x scale mirrors the arrow for right-to-left layouts.
			swipeArrow.setScaleX(-this.uiScale * uiScale);
		}
		swipeArrow.setScaleY(this.uiScale * uiScale);
		screen.addChild(swipeArrow);
		Button hintLabel = new Button();
		hintLabel.setAlphaKey("alpha");
		hintLabel.setColorKey("color");
		hintLabel.setEnabled(false);
		hintLabel.setFontStyle(uiManager.getFontStyles().getMediumFontStyle());
		hintLabel.setHudReadConflict(screen.readConflict());
		this.hintLabel = hintLabel;

		screen.addChild(hintLabel);
		screen.getOnAfterLayout().add(layoutListener);

		currentState = stateSwipe;
		hiddenCount = 0;
		updateHint();
		// The hint fades in from transparent.
		hintLabel.setAlpha(0);
		hintLabel.setTargetAlpha(1);
		TouchController touchController = screen.getLandscapeHost().getTouchController();
		touchController.onDragStart.add(hideListener);
		touchController.onDragEnd.add(showListener);
		screenView.getGlModel().getMomentModel().moment.onChange.add(liveMomentListener);
		RtlConfig.onChange.add(resizeListener);
		updateViews();
		swipeStartTime = System.currentTimeMillis();
		swipeTimer = new DelayedTimer(16);
		swipeTimer.onTick.add(timerListener);
		// One advance draws the first frame at once; the timer starts only when not paused, so a
		// paused tutorial shows a still pose.
		advanceState();
		if (!paused) {
			swipeTimer.start();
		}
	}

	public void cancel() {
		stopTutorial();
	}

	public void dispose() {
		stopTutorial();
	}
	
	public boolean isFinished() {
		return finished;
	}
}
