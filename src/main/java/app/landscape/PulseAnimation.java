/*
 * Scales a button up and down in a repeating four-second pulse driven by ticker ticks. start
 * subscribes to the ticker and to the button's first addition to the stage, where its pivot is
 * moved to its centre so the scaling grows around the centre. stop unsubscribes and resets the
 * scale to 1.
 */
package app.landscape;

import rs.lib.gl.ui.Button;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.pixi.Rectangle;

import time.Ticker;

public class PulseAnimation {
	private Button target;
	private Ticker ticker;
	private EventDispatcher frameListener = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event event) {
			if (target.getStage() == null) {
				return;
			}
			// Ticks are ignored until the button is on stage and has a non-zero width; the bounds
			// are captured once after that.
			if (bounds == null) {
				if (target.getWidth() == 0) {
					return;
				}
				bounds = new Rectangle();
				bounds.setX(target.getX());
				bounds.setY(target.getY());
				bounds.setWidth(target.getWidth());
				bounds.setHeight(target.getHeight());
			}

			elapsed += ticker.deltaMs;
			long duration = 4 * 1_000;
			float position = (float) (elapsed % duration) / duration;
			float fallPart = 0.7f;
			float risePart = 1 - fallPart;

			// Rises for the first part of the cycle, holds briefly, then falls back
			float progress = 0;
			float y;
			// The first 30% rises, 30–35% holds at the top, and the rest falls. At position 0.15,
			// progress is 0.5 and cos(1.5π) is 0, so y is 0.5 and the scale is 1.1.
			if (position < risePart) {
				progress = (float) (position / risePart);
				y = (float) (Math.cos(Math.PI * (1 + progress)) / 2 + 0.5);
			} else if (position < 0.35f) {
				y = 1;
			} else {
				progress = (position - 0.35f) / (1 - 0.35f);
				y = 1 - (float) (Math.cos(Math.PI * (1 + progress)) / 2 + 0.5);
			}
			// A peak y of 1 gives a scale of about 1.2.
			float amplitude = 0.20000005f;
			float scale = 1 + y * amplitude;

			target.setScaleX(scale);
			target.setScaleY(scale);
		}
	};
	private EventDispatcher addedToStageListener = new EventDispatcher() {
		@Override
		public void onEvent(Object event) {
			target.getIcon().setFiltering(4);
			target.getSkinView().setFiltering(4);

			// Removes itself so the setup runs only once, and validates first so the pivot uses
			// the laid-out size.
			target.getOnAddedToStage().removeListener(this);
			target.validate();
			target.setPivotX(target.getWidth()/2);
			target.setPivotY(target.getHeight()/2);
		}
	};
	private long elapsed = 0;
	private Rectangle bounds = null;

	public PulseAnimation(Ticker ticker, Button target) {
		this.target = target;
		this.ticker = ticker;
	}

	public void start() {
		target.getOnAddedToStage().add(addedToStageListener);
		ticker.onTick.add(frameListener);
	}

	public void stop() {
		ticker.onTick.removeListener(frameListener);
		target.setScaleX(1); target.setScaleY(1);
	}
}
