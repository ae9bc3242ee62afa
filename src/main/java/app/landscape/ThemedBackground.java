/*
 * Draws a background sprite with an overlay sprite centred on it, both coloured from the current
 * UI theme. Both sprites must be assigned before init, since doInit adds them, sizes the control
 * to the background and sets the pivot to its centre. While on a stage the control listens for
 * theme changes and recolours; it recolours once when added.
 */
package app.landscape;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.Sprite;

public class ThemedBackground extends Control {

	private EventDispatcher<Event> uiChangeListener = e -> updateColor();
	public Sprite backgroundImage;
	public Sprite overlayImage;

	public ThemedBackground() {

	}

	private void updateColor() {
		UiManager uiManager = this.getStage().getUiManager();
		// Background and overlay read separate theme keys: "backgroundColor"/"backgroundAlpha" and
		// "color"/"alpha".
		int color = uiManager.getColor("backgroundColor");
		float alpha = uiManager.getAlpha("backgroundAlpha");
		backgroundImage.setColor(color);
		backgroundImage.setAlpha(alpha);
		
		color = uiManager.getColor("color");
		alpha = uiManager.getAlpha("alpha");
		overlayImage.setColor(color);
		overlayImage.setAlpha(alpha);
	}

	@Override
	protected void doInit() {
		backgroundImage.setFiltering(2);
		this.addChild(backgroundImage);
		this.setSize(backgroundImage.getWidth(), backgroundImage.getHeight());
		// A centre pivot makes position, scale and rotation apply around the image centre.
		this.setPivotX(backgroundImage.getWidth() / 2);
		this.setPivotY(backgroundImage.getHeight() / 2);

		overlayImage.setFiltering(2);
		this.addChild(overlayImage);
		overlayImage.setX(backgroundImage.getWidth() / 2  - overlayImage.getWidth() / 2);
		overlayImage.setY(backgroundImage.getHeight() / 2  - overlayImage.getHeight() / 2);
	}

	protected void doStageAdded() {
		super.doStageAdded();
		this.getStage().getUiManager().getOnThemeChange().add(this.uiChangeListener);
		updateColor();
	}

	protected void doStageRemoved() {
		super.doStageRemoved();
		// The listener is removed on stage removal so a detached control no longer reacts to theme
		// changes.
		this.getStage().getUiManager().getOnThemeChange().remove(this.uiChangeListener);
	}
}
