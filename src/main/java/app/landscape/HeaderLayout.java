/*
 * Lays out a header bar: an optional icon stretched under everything, the left and right buttons
 * packed against one edge, and a title filling the remaining width. The constructor sizes buttons
 * from the screen density and creates both buttons. setIcon and setTitle add children and
 * invalidate, and doLayout positions them once the control is on a stage and has a non-zero width.
 * Right-to-left mode mirrors the packing so the buttons sit at the opposite edge.
 */
package app.landscape;

import app.core2.App;
import rs.lib.gl.ui.Button;
import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.DisplayUtil;
import device.DeviceFlags;
import platform.Logger;
import locale.RtlConfig;

public class HeaderLayout extends Control {
	public Button[] buttons;
	public int buttonSize;
	public float reservedWidth = 0;
	public Button leftButton;
	public Button rightButton;
	private Button extraButton;
	private DisplayObject icon;
	private Control title;

	public HeaderLayout(App app) {
		float density = app.getView().getStage().getUiManager().getDensity();
		// Button size scales with density, e.g. density 2 gives 96 px, or 140 px on large screens.
		buttonSize = (int) (48 * density);
		if (DeviceFlags.isLargeScreen) {
			buttonSize = (int)(70 * density);
		}
		
		leftButton = new Button();
		leftButton.name = "yo-transparent-button";
		this.addChild(leftButton);
	
		rightButton = new Button();
		rightButton.name = "yo-transparent-button";
		this.addChild(rightButton);
		
		buttons = new Button[] {leftButton, rightButton};
	}
	
	public void setIcon(DisplayObject value) {
		DisplayObject c = this.icon;
		if (c != null) this.removeChild(c);
		this.icon = value;
		
		// Index 0 puts the icon beneath the buttons and title; a previous icon is removed first so
		// only one is ever attached.
		this.addChildAt(value, 0);
		this.invalidate();
	}
	
	public void setTitle(Control value) {
		// Only the first title is accepted; later calls log a warning and leave the existing title
		// in place.
		if(title != null) {
			Logger.warn("title is already added");
			return;
		}
		this.title = value;
		
		this.addChild(this.title);
		
		this.invalidate();
	}
	
	protected void doLayout() {
		// Layout is skipped until the control is on a stage, because density comes from the
		// stage's UI manager.
		if (this.getStage() == null || this.getWidth() == 0) return;
		boolean rtl = RtlConfig.isRtl;
		float density = this.getStage().getUiManager().getDensity();
		if(this.icon != null) {
			DisplayObject o = this.icon;
			o.setX(0);
			o.setY(0);
			
			DisplayUtil.INSTANCE.setSize(o, this.getWidth(), this.getHeight());
		}
	
		Button[] allButtons = this.buttons;
		int n = allButtons.length;
		float dir = rtl ? -1 : 1;
	
		int buttonsStart = rtl ? (int)(this.getWidth() - reservedWidth) : (int)Math.floor(this.reservedWidth);
		if(this.extraButton != null && this.extraButton.isVisible()) {
			Button o = this.extraButton;
			o.validate();
	
			o.setHeight(this.getHeight());
			o.setX(buttonsStart);
			o.setY((int)Math.floor(this.getHeight() / 2 - o.getHeight() / 2));
			
			o.getWidth();
		}
			
		int buttonsPos = rtl ? (int)this.getWidth() : 0;
		int buttonsNeedAt = rtl ? 0 : (int)this.getWidth();
		
		// This evaluates to 0 for any density, so adjacent buttons touch.
		int spacing = (int)(0 * density);
		// buttons are placed from the far edge towards the title
		for(int i = 0; i < n; i++) {
			Button o = allButtons[n - 1 - i];
			if(o == null || !o.isVisible()) continue;
			
			o.validate();
			
			o.setHeight(this.getHeight());
			if (!rtl) buttonsNeedAt -= o.getWidth();
			o.setX(buttonsNeedAt);
			if (rtl) buttonsNeedAt += o.getWidth();
			buttonsNeedAt -= spacing * dir;
			o.setY(0);
		}
		
		if(title != null) {
			
			Control v = title;
			v.validate();
			
			// The title spans from buttonsPos to the last button edge, e.g. |264 - 0| = 264 px in
			// the LTR example.
			v.setWidth(Math.abs(buttonsNeedAt - buttonsPos));
			v.setHeight(this.getHeight());
			v.validate();
			
			v.setX(buttonsPos);
			v.setY((int)Math.floor(this.getHeight() / 2 - v.getHeight() / 2));
		}
	}
	
	protected void doSetInteractive(boolean value) {
		super.setInteractive(value);
		DisplayObject b = extraButton;
		if(b != null) b.setInteractive(value);
		Button[] items = this.buttons;
		for(int i = 0, n = items.length; i < n; i++) {
			Button b1 = items[i];
			b1.setInteractive(value);
		}
	}
	
	@Override
	protected void doInit() {

	}
	
}
