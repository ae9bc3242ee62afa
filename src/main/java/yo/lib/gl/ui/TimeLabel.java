/*
 * Renders a clock readout for a Moment as separate hours, colon, minutes and am/pm labels, plus an
 * optional date line. The labels are created on the first stage addition, which also attaches
 * listeners for the moment, the time format, the color scheme and a one-second tick timer; stage
 * removal detaches them. Each tick or moment change calls update and then validateTickTimer.
 * update sets the texts and colors and validates, so doLayout places everything around the colon.
 * validateTickTimer blinks the colon, and during second 59 spins it using a separate 16 ms
 * animation timer.
 */
package yo.lib.gl.ui;

import time.DelayedTimer;
import time.TimeFormat;
import time.TimeFormatter;
import time.TimeTextUtil;
import time.TimeUtil;

import java.util.Locale;

import effect.Shadow;

import common.BuildConfig;

import app.font.TextLabel;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.gl.ui.ControlTheme;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.Quad;
import rs.lib.mp.time.Moment;

import text.FontStyle;

import locale.DateStrings;
import locale.RtlConfig;

public class TimeLabel extends Control {
	/**
	 * Append keeps the colon at the center of the full width; expand first reserves the am/pm
	 * width plus a gap on the right and centers in what is left.
	 */
	public static int AMPM_STYLE_APPEND = 1;
	public static int AMPM_STYLE_EXPAND = 0;
	/**
	 * When true, doInit adds a red quad beneath the text labels, and doLayout sizes it 200 wide
	 * and as tall as the label.
	 */
	private static boolean SHOW_DEBUG_QUAD = false;
	
	private TextLabel myAmpmTxt;
	private TextLabel myDateTxt;
	private TextLabel myColumnTxt;
	private TextLabel myLeftTxt;
	private TextLabel myRightTxt;
	private Quad myDebugQuad;
	/**
	 * Runs once a second, and only while validateTickTimer finds the moment live, animation
	 * allowed and column animation on.
	 */
	private DelayedTimer myTickTimer;
	private EventDispatcher<Event> tick = (e)->{
		update();
		validateTickTimer();
	};
	private long myAnimateStartMs;
	/**
	 * A 16 ms animation timer created in doInit. updateColumn stops it on every call and restarts
	 * it only at second 59.
	 */
	private DelayedTimer myTimer;
	private EventDispatcher<Event> tickAnimate = new EventDispatcher<Event>() {

		@Override
		public void onEvent(Event e) {
			// The colon makes one full turn per elapsed second, so after 250 ms its rotation is
			// pi/2.
			float rotation = (float)(Math.PI * 2 * ((System.currentTimeMillis() - myAnimateStartMs) / 1000f));
			myColumnTxt.setRotation(rotation);
		}
	};
	private EventDispatcher<Event> onTimeFormatChange = (e)->getThreadController().post(()->{update(); return null;});
	private EventDispatcher<Event> onDebugGmtChange = (e)->getThreadController().postRunnable(()->update());
	private EventDispatcher<Event> onMomentChange = (e)->{
		update();
		validateTickTimer();
	};
	private EventDispatcher<Event> onSchemeChange = (e)->updateTextColor();
	public boolean showAmpm = true;
	public int ampmStyle = AMPM_STYLE_EXPAND;
	private boolean myIsDateVisible = false;
	private boolean myIsMediumTimeSize = false;
	private boolean myAnimateColumn = true;
	private Moment myMoment;

	public TimeLabel (Moment moment) {
		myMoment = moment;
		myTickTimer = new DelayedTimer(1000);
	}
	
	/**
	 * Even seconds, or a static clock, show the colon upright, and odd seconds hide it. Second 59
	 * is the exception: the colon stays visible and starts spinning until the next call stops the
	 * timer. This relies on doInit and doStageAdded having run, since it uses the timer and the
	 * colon label.
	 */
	private void updateColumn (int seconds, boolean isStatic) {
		int staticColon = 0;
		if (seconds % 2 == 0 || isStatic) staticColon = 1;
		
		myColumnTxt.setVisible(true);
		myColumnTxt.setRotation(0);
		myTimer.stop();
		
		if (staticColon == 1) return;
		if (seconds == 59) {
			myAnimateStartMs = System.currentTimeMillis();
			myTimer.start();
			return;
		}
		
		myColumnTxt.setVisible(false);
	}
	
	private void updateFontStyles() {
		ControlTheme theme = getStage().getUiManager().getTheme();
		FontStyle timeStyle = theme.getTimeFontStyle();
		FontStyle ampmStyle = theme.getAmpmFontStyle();
		// The medium style replaces both the time and am/pm styles only when the date is also
		// shown.
		if (myIsDateVisible && myIsMediumTimeSize) {
			timeStyle = ampmStyle = theme.getMediumFontStyle();
		}
		myLeftTxt.setFontStyle(timeStyle);
		myColumnTxt.setFontStyle(timeStyle);
		myRightTxt.setFontStyle(timeStyle);
		myAmpmTxt.setFontStyle(ampmStyle);
	}
	
	private void updateTextColor() {
		UiManager uiManager = getStage().getUiManager();
		int color = uiManager.getInt("color");
		// A color of -1 or an alpha of NaN from the UI manager leaves that property unchanged. The
		// date label is skipped until update creates it.
		if (color != -1) {
			myLeftTxt.setColor(color);
			myColumnTxt.setColor(color);
			myRightTxt.setColor(color);
			myAmpmTxt.setColor(color);
			if (myDateTxt != null) myDateTxt.setColor(color);
		}
		float alpha = uiManager.getFloat("alpha");
		if (!Float.isNaN(alpha)) {
			myLeftTxt.setAlpha(alpha);
			myColumnTxt.setAlpha(alpha);
			myRightTxt.setAlpha(alpha);
			myAmpmTxt.setAlpha(alpha);
			if (myDateTxt != null) myDateTxt.setAlpha(alpha);
		}
	}

	private void validateTickTimer() {
		myTickTimer.stop();
		
		// A non-live moment, disabled animation or column animation turned off leaves the colon
		// static and the tick timer stopped.
		boolean trueUpdate = false;
		if (myMoment.isLive() && !BuildConfig.disableAnimation && myAnimateColumn) trueUpdate = true;

		// The second is taken from the time within the minute: 125,400 ms leaves 5,400 ms, which
		// is second 5.
		int seconds = (int)Math.floor((myMoment.getTimeMs() % 60000)/1000);
		updateColumn(seconds, !trueUpdate);
		if (!trueUpdate) return;
		
		myTickTimer.start();
	}

	@Override
	protected void doInit() {
		if (SHOW_DEBUG_QUAD) {
			myDebugQuad = new Quad();
			myDebugQuad.setColor(0xffff0000);
			addChild(myDebugQuad);
		}
		myTimer = new DelayedTimer(16);
		myTimer.onTick.add(tickAnimate);
	}

	@Override
	protected void doLayout() {
		if (SHOW_DEBUG_QUAD) {
			myDebugQuad.setSize(200, getHeight());
		}
		if (getStage() == null) return;
		
		int top = 0;

		// Content height is the time row plus the date row when shown. An explicit height changes
		// only the vertical centering, through rh.
		int maxHeight = (int)(myLeftTxt.getHeight() + top);
		if (myIsDateVisible) maxHeight += myDateTxt.getHeight();
		
		int rh = maxHeight;
		if (!Float.isNaN(getExplicitHeight())) rh = (int)getExplicitHeight();
		
		TextLabel txt = myColumnTxt;
		float ampmWidth = (myAmpmTxt.isVisible() && ampmStyle == AMPM_STYLE_EXPAND) ? myAmpmTxt.getWidth() : 0;
		// Spacing scales with the colon label's height: a height of 102 gives a gap of 4 and adds
		// 8 to the colon's vertical pivot.
		float gap = txt.getHeight() / 51;
		gap *= 2;
		
		float columnGap = 0;
		float colonOffsetY = 2 * gap;

		float topY = top;

		float middleLeft = txt.getWidth()/2;
		float middleTop = txt.getHeight()/2;
		
		txt.setPivotX((float)Math.floor(middleLeft));
		txt.setPivotY((float)Math.floor(middleTop + colonOffsetY));

		// With width 300, a visible am/pm 40 wide and a gap of 4 in expand style, the colon is
		// centered at (300 - 40 - 4) / 2 = 128.
		float colonX = getActualWidth()/2;
		if (ampmStyle == AMPM_STYLE_EXPAND) colonX = (getActualWidth() - ampmWidth - gap)/2;
		float y = topY;
		// y is the vertical center of the time row: the content block is centered in rh, then
		// moved down by half the hours height. Hours and minutes share the colon's middleTop
		// pivot, so all three line up.
		y += (rh/2f - maxHeight/2);
		y += myLeftTxt.getHeight()/2;
		
		txt.setX((float)Math.floor(colonX));
		txt.setY((float)Math.floor(y));

		// Hours end at the colon's left edge and minutes start at its right edge; columnGap is
		// zero, so both touch it.
		myLeftTxt.setX((float)Math.floor(colonX - myLeftTxt.getWidth() - middleLeft - columnGap));
		myLeftTxt.setY((float)Math.floor(y));
		myLeftTxt.setPivotY((float)Math.floor(middleTop));

		myRightTxt.setX((float)Math.floor(colonX + middleLeft + columnGap));
		myRightTxt.setY((float)Math.floor(y));
		myRightTxt.setPivotY((float)Math.floor(middleTop));
		
		float px = (int)Math.floor(myRightTxt.getX() + myRightTxt.getWidth() + gap);
		myAmpmTxt.setX(px);

		
		// rh and maxHeight are ints, so this halves with integer division: rh 101 and maxHeight 80
		// give 50 - 40 = 10. The full-size style moves the am/pm down by one more gap.
		float py = rh/2 - maxHeight/2;
		py += myIsMediumTimeSize ? 0 : gap;
		myAmpmTxt.setY((int)(py));
		
		if (myIsDateVisible) {
			myDateTxt.setX(getWidth() / 2 - myDateTxt.getWidth() / 2);
			// The date row is aligned to the bottom of the centered content block and centered
			// horizontally.
			float dateY = rh / 2 + maxHeight / 2 - myDateTxt.getHeight();
			myDateTxt.setY(dateY);
		}

		// Without an explicit height, the control takes the content height and keeps its current
		// width.
		if (!Float.isNaN(getExplicitHeight())) return;
		setSizeInternal(getActualWidth(), maxHeight, false);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		
		UiManager uiManager = getStage().getUiManager();
		
		uiManager.getOnSchemeChange().add(onSchemeChange);
		
		myTickTimer.onTick.add(tick);
		myMoment.onChange.add(onMomentChange);
		
		TimeFormat.onChange.add(onTimeFormatChange);
		if (BuildConfig.isDebug) TimeUtil.onDebugGmtChange.add(onDebugGmtChange);
		
		
		// The labels are built only on the first addition, with styles chosen by the same rule as
		// updateFontStyles. Later additions only reapply the styles from the current theme.
		if (myLeftTxt == null) {
			ControlTheme theme = uiManager.getTheme();
			FontStyle labelStyle = theme.getTimeFontStyle();
			FontStyle size2Style = theme.getAmpmFontStyle();
			if (myIsDateVisible && myIsMediumTimeSize) labelStyle = size2Style = theme.getMediumFontStyle();
			myLeftTxt = new TextLabel(labelStyle);
			addChild(myLeftTxt);
			
			myColumnTxt = new TextLabel(labelStyle);
			addChild(myColumnTxt);
			myColumnTxt.setText(":");
			
			myRightTxt = new TextLabel(labelStyle);
			addChild(myRightTxt);			

			myAmpmTxt = new TextLabel(size2Style);
			addChild(myAmpmTxt);
		}
		else {
			updateFontStyles();
		}
		// This must come after label creation, because updateColumn uses the colon label.
		validateTickTimer();
		update();
	}

	@Override
	protected void doStageRemoved() {
		// Undoes each subscription made in doStageAdded and stops both timers, so a removed label
		// stops reacting to ticks, format changes or moment changes.
		UiManager uiManager = getStage().getUiManager();
		
		uiManager.getOnSchemeChange().remove(onSchemeChange);

		myTickTimer.stop();
		myTickTimer.onTick.remove(tick);
		myTimer.stop();
		
		myMoment.onChange.remove(onMomentChange);
		TimeFormat.onChange.remove(onTimeFormatChange);
		if (BuildConfig.isDebug) TimeUtil.onDebugGmtChange.remove(onDebugGmtChange);
		

		super.doStageRemoved();
	}

	/**
	 * Reads the hours label, so at least one stage addition must have happened first.
	 */
	public int getMaxHeight() {
		return (int)myLeftTxt.getHeight();
	}
	
	public boolean isAnimateColumn() {
		return myAnimateColumn;
	}


	/**
	 * Off stage, only the flag changes; doStageAdded later applies it through validateTickTimer.
	 */
	public void setAnimateColumn(boolean enabled) {
		if (myAnimateColumn == enabled) return;
		myAnimateColumn = enabled;
		if (getStage() == null) return;
		validateTickTimer();
	}
	

	/**
	 * Off stage, the flag is only stored; the next doStageAdded picks font styles from it, and its
	 * update builds or hides the date label.
	 */
	public void setDateVisible(boolean visible) {
		if (myIsDateVisible == visible) return;
		myIsDateVisible = visible;
	
		if (getStage() == null) return;

		updateFontStyles();
		update();
	}


	public void setMediumTimeSize(boolean enabled) {
		if (myIsMediumTimeSize == enabled) return;
		myIsMediumTimeSize = enabled;
		if (getStage() == null) return;
		updateFontStyles();
		update();
	}
	

	/**
	 * Needs the labels from an earlier stage addition; the date label never receives the shadow.
	 */
	public void setShadow(Shadow shadow) {
		myLeftTxt.setShadow(shadow);
		myColumnTxt.setShadow(shadow);
		myRightTxt.setShadow(shadow);
		myAmpmTxt.setShadow(shadow);
	}

	public void update() {
		TimeFormatter timeFormat = TimeFormat.getFormatter();
		long now = myMoment.getLocalTimeMs();
		
		String txt = timeFormat.formatHours(now);
		myLeftTxt.setText(txt);

		// now / 60000 is already long division: 3,723,000 ms gives 62 minutes, and modulo 60
		// leaves 2.
		int m = (int)(Math.floor(now / 60000));
		m %= 60;
		myRightTxt.setText(TimeTextUtil.formatMinutes(m));
		
		boolean ampmVisible = false;
		if (showAmpm) {
			String marker = timeFormat.formatAmPm(now);
			// An empty marker hides the am/pm label and leaves its previous text in place.
			ampmVisible = !"".equals(marker);
			if (ampmVisible) {
				myAmpmTxt.setText(marker.toLowerCase(Locale.getDefault()));
			}
		}
		myAmpmTxt.setVisible(ampmVisible);
		
		if (myIsDateVisible) {
			// The date label is created on the first update that has the date shown, using the
			// theme's small style.
			if (myDateTxt == null) {
				FontStyle labelStyle = getStage().getUiManager().getTheme().getSmallFontStyle();
				myDateTxt = new TextLabel(labelStyle);
				addChild(myDateTxt);
			}
			String weekdayNameStyle = RtlConfig.getDatePattern(RtlConfig.getLocale());
			String day = "" + TimeUtil.getDayOfMonth(now);
			int weekdayIndex = TimeUtil.getDayOfWeek(now);
			String weekday = DateStrings.getWeekdayNames().get(weekdayIndex);
			int monthIndex = TimeUtil.getMonth(now);
			// The month is shifted down by one before indexing the month names, while the weekday
			// index is used unchanged.
			String month = DateStrings.getMonthNames().get(monthIndex - 1);
			String dateText = TimeTextUtil.formatDate(month, weekday, day, weekdayNameStyle);
			myDateTxt.setText(dateText);
		}

		if (myDateTxt != null) myDateTxt.setVisible(myIsDateVisible);

		updateTextColor();

		// Invalidate and validate follow the text changes so that layout is recomputed with the
		// new label widths.
		invalidate();
		
		validate();
	}
	

}
