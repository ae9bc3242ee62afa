/*
 * Wraps a TimeLabel for a given Moment in a skinned container whose width follows the UI scale,
 * the 12/24-hour format and the device type. The width is recomputed when the container is added
 * to the stage and again on each TimeFormat change; the change handler posts the resize through
 * the thread controller, and the listener is removed on stage removal. Setting the transparent
 * flag or the transparent skin invalidates the skin, and doPickSkin then chooses between the
 * default and transparent skins.
 */
package yo.lib.gl.ui;

import time.TimeFormat;


import device.DeviceFlags;

import rs.lib.gl.ui.SkinnedContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Skin;
import rs.lib.mp.time.Moment;

public class TimeIndicator extends SkinnedContainer {
	private EventDispatcher<Event> onTimeFormatChange = (e)->getThreadController().post(()->{updateSize(); return null;});
	private Skin myTransparentSkin;
	private boolean myIsTransparent = false;

	public TimeIndicator (Moment moment) {
		super(new TimeLabel(moment));
		name = "timeIndicator";
	}
	
	private void updateSize () {
		float uiScale = getStage().getUiManager().getScale();
		// Base width is 100 per unit of UI scale, plus 20 for a 12-hour format, then half again
		// off mobile: scale 2, 12-hour, desktop gives (200 + 40) * 1.5 = 360.
		float width = 100 * uiScale;
		if (!TimeFormat.getFormatter().is24Hour()) width += 20 * uiScale;
		
		// widen the indicator when not on a mobile device
		if (!DeviceFlags.isMobile) {
			width *= 1.5f;
		}
		
		// Width is truncated to whole units, and NaN is passed as the height.
		setSize((int)width, Float.NaN);
	}
	
	@Override
	protected DisplayObject doPickSkin() {
		DisplayObject skin = getDefaultSkin();
		// When transparent with no transparent skin set, this returns null.
		return myIsTransparent ? myTransparentSkin : skin;
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Follow format changes; removal below is unconditional too so adds
		// and removes stay paired.
		TimeFormat.onChange.add(onTimeFormatChange);
		updateSize();
	}

	@Override
	protected void doStageRemoved() {
		TimeFormat.onChange.remove(onTimeFormatChange);
		super.doStageRemoved();
	}
	
	public TimeLabel getTimeLabel () {
		return (TimeLabel)getContent();
	}
	

	public void setTransparent(boolean transparent) {
		if (myIsTransparent == transparent) return;

		myIsTransparent = transparent;

		invalidateSkin();
	}
	
	public void setTransparentSkin(Skin skin) {
        if (myTransparentSkin == skin) return;
        myTransparentSkin = skin;
        invalidateSkin();
    }

}
