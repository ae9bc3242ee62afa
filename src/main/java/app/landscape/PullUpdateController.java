/*
 * Turns a vertical pull on the landscape into a weather reload, with an indicator view that
 * follows the finger. Touch-controller swipe move events convert the pull to density-independent
 * units, which drive the indicator's alpha and rotation and offset it vertically. On swipe end the
 * offset resets and, if the pull exceeded 60 units, a reload is posted to the main thread. While
 * the indicator slides back, a per-frame listener updates it from its current position until the
 * tween ends. getView must be called before any swipe or setTouchOffset, because the view is
 * created lazily there.
 */
package app.landscape;

import android.util.DisplayMetrics;

import java.util.HashMap;
import java.util.Map;

import animation.Animation;
import animation.AnimationAdapter;
import animation.Tween;

import base.AnalyticsEvents;
import platform.Logger;
import platform.Platform;

import math.MathUtil;

import motion.Tweens;

import kotlin.Unit;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.EventSignal;

import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.PointerEvent;

import common.Analytics;

import yo.lib.mp.gl.landscape.core.TouchController;

public class PullUpdateController {
	private ThemedBackground view;
	private HudScreen host;
	private Animation.Listener tweenEndListener = new AnimationAdapter() {
		@Override
		public void onAnimationEnd(Animation animation) {
			// The frame listener is needed only while the return tween runs, so it is detached
			// when the tween ends.
			host.getStage().getRenderer().getOnFrame().removeListener(scrollListener);
		}
	};

	private EventDispatcher scrollListener = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event event) {
			if (Float.isNaN(PullUpdateController.this.view.getY())) {
				return;
			}
			// During the return tween, the distance still left between the view and its rest
			// position drives the indicator, so it fades and unwinds as it slides back.
			float dy = Math.max(0, PullUpdateController.this.view.getY() - PullUpdateController.this.touchY);
			float v = dy / host.getApp().getContext().getResources().getDisplayMetrics().density;

			updateIndicator(v);
		}
	};

	private EventDispatcher swipeStartListener = (EventDispatcher<Event>) event -> {
		logSwipeStart(event);
	};

	private EventDispatcher swipeEndListener = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event event) {
			Logger.log("onVerticalSwipeEnd()");
			// Resetting the offset while not swiping animates the view home. pullDistance becomes
			// NaN, which fails the 60 test, so a later end without a move cannot trigger a second
			// reload.
			swipeOffsetY = 0;
			applyOffset();
			if (pullDistance > 60) {
				scheduleWeatherUpdate();
			}
			pullDistance = Float.NaN;
		}
	};
	private EventDispatcher swipeMoveListener = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event event) {
			PointerEvent e = (PointerEvent) event;
			Point bounds = getCore().getSwipeOrigin();
			float distance = Math.max(0, e.getY() - bounds.y);
			DisplayMetrics dm = host.getApp().getContext().getResources().getDisplayMetrics();
			// Pixels are divided by the screen density; with density 2, a 150 px pull is 75 units
			// and triggers a reload.
			pullDistance = distance / dm.density;
			updateIndicator(pullDistance);
			swipeOffsetY = distance;
			applyOffset();
		}
	};
	private Tween tween;
	/**
	 * NaN never equals itself, so the early-return checks do not fire until real coordinates have
	 * been stored.
	 */
	private float lastY = Float.NaN;
	private float lastX = Float.NaN;
	private float touchX = Float.NaN;
	private float touchY = Float.NaN;
	private float swipeOffsetY = Float.NaN;
	private float pullDistance = Float.NaN;

	public PullUpdateController(HudScreen host) {
		this.host = host;
		TouchController core = getCore();
		core.onSwipeStart.add(swipeStartListener);
		core.onSwipeMove.add(swipeMoveListener);
		core.onSwipeEnd.add(swipeEndListener);
	}

	private void scheduleWeatherUpdate() {
		Platform.getInstance().getMainThread().post(this::requestWeatherUpdate);
	}

	private TouchController getCore() {
		return host.getLandscapeHost().getTouchController();
	}

	private Unit requestWeatherUpdate() {
		if (host.getApp().isDisposing()) {
			return null;
		}
		Map<String, String> map = new HashMap<>();
		map.put("name", "pull_update_weather");
		Analytics.logEvent(AnalyticsEvents.ACTION, map);
		host.getApp().reloadWeather();
		return null;
	}

	private static void logSwipeStart(Event event) {
		Logger.log("onVerticalSwipeStart()");
	}

	// Follows the finger while swiping, otherwise animates the indicator back into place.
	private void applyOffset() {
		float x = touchX;
		float y = touchY + swipeOffsetY;
		if (lastX == x && lastY == y) return;
		lastX = x;
		lastY = y;
		// The view jumps straight to the target while swiping or while fully transparent, and
		// otherwise tweens over 400 ms.
		if (getCore().isSwiping() || view.getAlpha() == 0) {
			view.setX(lastX);
			view.setY(lastY);
		} else {
			// One tween is created lazily and reused; a running one is cancelled so it restarts
			// toward the new target.
			if (tween == null) {
				tween = Tweens.animate(view);
				tween.setDuration(400);
				tween.addListener(tweenEndListener);
			}
			tween.setTargetY(lastY);
			if (tween.isRunning()) {
				tween.cancel();
			}
			tween.start();
			host.getStage().getRenderer().getOnFrame().add(scrollListener);
		}
	}

	public void dispose() {
		TouchController core = getCore();
		core.onSwipeStart.removeListener(swipeStartListener);
		core.onSwipeMove.removeListener(swipeMoveListener);
		core.onSwipeEnd.removeListener(swipeEndListener);
		if (tween != null) {
			tween.removeAllListeners();
			tween.cancel();
			tween = null;
			// The frame listener can only have been added if a tween was created. The screen may
			// already be off the stage on destroy, and then no renderer is reached.
			if (host.getStage() == null) return;
			EventSignal signal = host.getStage().getRenderer().getOnFrame();
			if (signal.hasListener(scrollListener)) {
				signal.removeListener(scrollListener);
			}
		}
	}

	protected void updateIndicator(float v) {
		// The input is pull distance in density-independent units, with the same 60 threshold that
		// triggers a reload.
		float alpha = MathUtil.map(v, 5, 60, 0, 1);
		view.setAlpha(alpha);

		float backgroundAlpha = MathUtil.map(v, 5, 60, 0, 0.7f);
		// Past the threshold the overlay goes fully opaque, before the global alpha factor is
		// applied.
		if (v > 60) {
			backgroundAlpha = 1;
		}

		float globalAlpha = view.getStage().getUiManager().getFloat("alpha");
		backgroundAlpha *= globalAlpha;

		view.overlayImage.setAlpha(backgroundAlpha);

		double PI = Math.PI;
		// Rotation is a half turn at 60 units: a 30-unit pull rotates by π/2.
		float rotation = (float)(v * PI / 60);
		view.setRotation(rotation);
	}

	public rs.lib.mp.gl.ui.Control getView() {
		if (view == null) {
			view = new ThemedBackground();
			view.init();
		}
		return view;
	}

	/**
	 * Stores the indicator's rest position and repositions it only when it changes.
	 */
	public void setTouchOffset(float x, float y) {
		if (touchX == x && touchY == y) return;
		touchX = x;
		touchY = y;
		applyOffset();
	}
}
