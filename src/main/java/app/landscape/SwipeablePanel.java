/*
 * A vertically swipeable panel that a two-state swipe controller moves between open (state 0) and
 * closed. The controller's start, move and end events drive it: moves set the panel's y and report
 * a 0–1 closed fraction to the host, and the end event notifies the host and persists the open
 * state on the main thread. After a close, that persisting step can also auto-start a swipe-down
 * guide. animateShow hides or shows the panel through the same controller, and the swiping flag is
 * true between start and end events.
 */
package app.landscape;

import androidx.fragment.app.Fragment;
import app.guide.GuideController;
import app.guide.LandscapeGuide;
import app.guide.TutorialHudSwipeController;
import app.landscape.organizer.MainFragment;
import options.GeneralOptions;
import options.HudOptions;
import kotlin.Unit;
import platform.Platform;
import rs.lib.gl.ui.SwipeController;
import rs.lib.gl.ui.SwipeEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.gl.ui.Control;
import signal.Signal;

public class SwipeablePanel extends Control {
	
	private final EventDispatcher<Event> swipeStartListener = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event e) {
			SwipeEvent event = (SwipeEvent) e;
			swiping = true;
			// For a drag the flag passed to the host is the current open state; a tap inverts it.
			boolean close = isOpen();
			if (event.isTap) {
				close = !isOpen();
			}
			float closedFraction = yToFraction(getY());
			host.onSwipeStart(closedFraction, close);
			swipeStartSignal.dispatch(null);
		}
	};

	private EventDispatcher<Event> swipeMoveListener = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event e) {
			float desired = swipeController.getPosition();
			// Each move feeds the controller's position straight into the panel's y.
			applySwipeY(desired);
		}
	};

	private EventDispatcher<Event> swipeEndListener = new EventDispatcher<Event>() {
		private Unit applyGuideState(boolean isOpen) {
			if (isDisposed()) return null;
			// Options are written and the open or close is recorded only when the stored state
			// differs.
			if (HudOptions.isOpen() != isOpen) {
				HudOptions.setOpen(isOpen);
				if (isOpen) {
					GeneralOptions.markHudOpened();
				}
				else {
					GeneralOptions.markHudClosed();
					// Unless the app role is 2, closing the panel starts the swipe-down guide if
					// it is not yet done and no landscape guide is already current.
					if (host.getApp().getRole() != 2) {
						Fragment fragment = host.getApp().getFragment();
						if (!GeneralOptions.isHudSwipeGuideDone() && fragment instanceof MainFragment) {
							GuideController guideController = ((MainFragment) fragment).getGuideController();
							if (!(guideController.getCurrentGuide() instanceof LandscapeGuide)) {
								LandscapeGuide guide = new LandscapeGuide(guideController);
								guide.setMode(TutorialHudSwipeController.MODE_SWIPE_DOWN);
								guide.autoStarted = true;
								guideController.startGuide(guide);
							}
						}
					}
				}
			}
			return null;
		}
		
		@Override
		public void onEvent(Event e) {
			host.onSwipeFinish();
			boolean isOpen = swipeController.getState() == 0;
			
			// Applying the state is queued on the main thread, and the disposed check inside skips
			// it if the panel is gone by then.
			Platform.getInstance().getMainThread().queue(() -> applyGuideState(isOpen));
			
			swiping = false;
			swipeEndSignal.dispatch(null);
		}
	};
	protected SwipeController swipeController;
	private final HudScreen host;

	public Signal swipeStartSignal = new Signal<>();
	public Signal swipeEndSignal = new Signal<>();
	private boolean swiping = false;
	private boolean hideInProgress = false;
	
	private float openFraction = 0;
	private boolean attachedToSwipe = false;

	public SwipeablePanel(HudScreen host) {
		this.host = host;
		this.setInteractive(true);
		swipeController = new SwipeController();
		swipeController.setAxis(1);

		swipeController.onSwipeStart.add(swipeStartListener);
		swipeController.onSwipeMove.add(swipeMoveListener);
		swipeController.onSwipeEnd.add(swipeEndListener);

		swipeController.setDirection(1);
		// Two states with a 400 px range: state 0 is open at y=0, the other is closed; flings are
		// turned off.
		swipeController.setStateCount(2);
		swipeController.setRange(400);
		swipeController.setOffset(0);
		swipeController.setFlingThreshold(0);
		swipeController.flingEnabled = false;
	}

	private float yToFraction(float y) {
		// The closed fraction. With range 400: y = -100 gives 0.25. y above 0 clamps to 0 and y below -400 clamps to 1.
		return Math.min(1, Math.max(0, -y / swipeController.getRange()));
	}

	private float getSwipeRange() {
		return swipeController.getRange();
	}

	private void onHideFinished(boolean targetVisible, Event event) {
		hideInProgress = false;
		this.setVisible(targetVisible);
	}

	private void applySwipeY(float y) {
		// The y is floored to whole pixels. The value stored in openFraction is the closed
		// fraction, e.g. y=-200 with range 400 gives 0.5.
		super.setY((float) Math.floor(y));
		openFraction = yToFraction(y);
		host.onSwipeProgress(openFraction);
	}

	@Override
	protected void doDispose() {
		swipeController.onSwipeStart.removeListener(swipeStartListener);
		swipeController.onSwipeMove.removeListener(swipeMoveListener);
		swipeController.onSwipeEnd.removeListener(swipeEndListener);
		// Detaching here stops the controller tracking the panel once it is disposed.
		this.setSwipeAttached(false);
		super.doDispose();
	}
	
	public SwipeController getSwipeController() {
		return swipeController;
	}

	@Override
	public boolean hitTest(float x, float y) {
		// Touches at or below the swipe range are rejected, e.g. y=450 with range 400.
		return super.hitTest(x, y) && y < getSwipeRange();
	}
	
	public boolean isOpen() {
		return swipeController.getState() == 0;
	}

	public boolean isSwiping() {
		return this.swiping;
	}
	
	public void resetSwipe() {
		this.swipeController.snapToState(0);
	}

	public void animateShow(boolean targetVisible) {
		float density = getStage().getUiManager().getDensity();
		// A call made while a show or hide is still running is ignored; the flag clears only when
		// the controller next dispatches onSwipeEnd.
		if (hideInProgress) return;
		
		hideInProgress = true;
		swipeController.onSwipeEnd.addOnce((EventDispatcher<Event>) e -> onHideFinished(targetVisible, e));

		if (targetVisible) {
			setVisible(true);
			// Showing makes the panel visible and snaps back to the current state; hiding animates
			// to -340 dp (−680 px at density 2) and sets it invisible when the swipe ends.
			swipeController.snapToState(swipeController.getState());
		} 
		else {
			swipeController.animateToPosition(-340*density);
		}
	}
	
	public void setSwipeRange(float range) {
		if (swipeController.getRange() == range) return;
		
		swipeController.setRange(range);
		// update applies the new range immediately; an equal range is skipped.
		swipeController.update();
	}

	public void setSwipeAttached(boolean value) {
		// Repeated calls with the same value do nothing, so attach and detach stay paired.
		if (attachedToSwipe == value) return;

		attachedToSwipe = value;
		if (value) {
			swipeController.attach(this);
		}
		else {
			swipeController.detach();
		}
	}
		
}
