/*
 * A tappable tile for one day in a forecast panel. It shows a title plus, in an inner container, a
 * weather icon, a temperature or date label and, for non-today tiles, a lock stub. Content is
 * rebuilt lazily: events set myIsContentInvalid, and doLayout calls updateContent before laying
 * out. The tile listens for location changes and touches only while it has a parent and is
 * visible. A completed tap moves the host's moment to live time or to this tile's day and then
 * notifies the host. isToday, limitedDay and the font styles are read in doInit, so they must be
 * set before it runs.
 */
package yo.lib.gl.ui.forecastPanel;

import text.FontStyle;

import time.TimeTextUtil;
import time.TimeUtil;

import aspects.AspectStore;

import device.DeviceFlags;

import app.font.GlyphFontManager;
import app.font.TextLabel;

import l6.ContentLayout;
import l6.LinearLayout;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.SkinnedContainer;
import rs.lib.mp.color.ColorConverter;
import rs.lib.mp.color.ColorTransform;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.Bitmap;
import rs.lib.mp.pixi.ColorRect;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.MotionEvent;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.Skin;
import rs.lib.mp.time.Moment;

import yo.lib.gl.ui.weather.WeatherIconControl;
import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.yodata.YoNumber;

import locale.RtlConfig;
import locale.DateStrings;

public class DayTile extends SkinnedContainer {
	/**
	 * When true, temperature and sky icon stay hidden and the lock stub is shown.
	 */
	public boolean limitedDay;
	public boolean isTomorrow;
	public boolean isToday;
	public boolean firstTile;
	public boolean lastTile;
	private ForecastPanel myHost;
	private boolean myIsActive;
	private Moment myMoment;
	/**
	 * Reused scratch number for temperature interpolation, so no object is allocated per update.
	 */
	private YoNumber myTempYoNumber = new YoNumber();
	private TextLabel myTitleTxt;
	private WeatherIconControl myWeatherIcon;
	private TextLabel myTemperatureTxt;
	/**
	 * Set by init, activation, location changes and invalidateContent; cleared and acted on in
	 * doLayout.
	 */
	private boolean myIsContentInvalid;
	private DisplayObject myLimitedWeatherStub;
	/**
	 * Layout of the inner container holding icon, temperature label and lock stub.
	 */
	private ContentLayout myHackContentLayout;
	private ColorRect mySelectionUnderline;
	private boolean myIsSelected;
	private DisplayObject mySelectedSkin;
	private Skin mySelectedSkinRoundTop;

	private MomentWeather myWeather;

	/**
	 * Recolors on scheme change; subscribed only between doStageAdded and doStageRemoved.
	 */
	private EventDispatcher<Event> onSchemeChange = event -> {
		updateColor();
	};

	private Point myDragStartPoint;

	public FontStyle smallFontStyle;

	public FontStyle mediumFontStyle;

	public static int HOLIDAY_RED_DARK = 0xA71B00;
	
	public DayTile(ForecastPanel host)
	{
		// The content is a LayoutContainer driven by the linear layout built below.
		super(new LayoutContainer(createLayout()));
		myHost = host;
		myMoment = new Moment();
		name = "dayTile";
		setInteractive(true);
		buttonMode = true;
	}
	
	/**
	 * Today jumps the host moment to live time, other days to this tile's day start; apply() is
	 * called before the host hears of the tap.
	 */
	private void action()
    {
		if (isToday)
		{
			myHost.getMoment().goLive();
			myHost.getMoment().apply();
		}
		else 
		{
			myHost.getMoment().setLocalDay(getMoment().getDayStart());
			myHost.getMoment().apply();
		}
        myHost.onTileTap(this);
    }
 
	private static LinearLayout createLayout()
	{
		LinearLayout layout = new LinearLayout();
		layout.setSpacing((int)5);
		layout.setPadding((int)2);
		return layout;
	}
	
	/**
	 * Dims the lock texture through a color transform held in the array from getStage().getV(), so
	 * a stage is required; it is called from doInit.
	 */
	private DisplayObject createLimitedWeatherStub()
	{
		DisplayObject stub;
		stub = new Bitmap(CoreStage.getThreadInstance().uiAtlas.getTexture("lock"));
		float[] a = getStage().getV();
		ColorTransform.instance.dim(a, 0.2f);
		stub.setColorTransform(a);
		return stub;
	}

	/**
	 * Returns NaN when weather must not or cannot be shown, so callers hide the label. Otherwise
	 * the temperature moves toward the next interval's by the tile's position in this one:
	 * interval 12:00 to 18:00 and moment 15:00 give progress 0.5. Progress is not clamped here.
	 */
	private float findForecastTemperature(WeatherInterval interval)
	{
		if (limitedDay) return Float.NaN;

		if (interval == null || interval.getWeather() == null) return Float.NaN;
		YoNumber n = myTempYoNumber;
		n.setNumber(interval.getWeather().temperature);
		if (interval.next != null)
		{
			float progress = (float)(myMoment.getUtcTime() - interval.getStart()) / (float)(interval.getEnd() - interval.getStart());
			n.interpolate(interval.next.getWeather().temperature, progress);
		}
		return n.getValue();
	}

	private String formatTitle(long gmt)
	{
		return DateStrings.formatDate(gmt, RtlConfig.getLanguageCode(RtlConfig.getLocale()));
	}

	/**
	 * Needs the stage for the UI manager, so it does nothing while off stage.
	 */
	private void updateColor() {
		if (getStage() == null) {
			return;
		}
		UiManager ui = getStage().getUiManager();
		long dayStart = myMoment.getDayStart();

		TextLabel label = myTitleTxt;
		int color = ui.getColor("minorColor");
		int backgroundColor = ui.getColor("backgroundColor");
		float alpha = ui.getFloat("alpha");
		if (myHost.getLocation().getInfo().isWeekend(dayStart)) {
			ColorConverter.toHsl(backgroundColor, myHost.tempHsl);
			myHost.tempHsl.reset();

			ColorConverter.toHsl(color, myHost.tempHsl);
			myHost.tempHsl.lighten(0.02f);
			// Weekend titles get this fixed color; focus below still overrides it.
			color = 0xFEDC8A;
			myHost.tempHsl.setSaturation(0.6f);
			myHost.tempHsl.setLightness(0.9f);
		}
		// Focus wins over scheme and weekend colors and forces full opacity.
		if (isFocused()) {
			color = getFocusedColor();
			alpha = 1;
		}
		label.setColor(color);
		label.setAlpha(alpha);

		label = myTemperatureTxt;
		color = ui.getColor("minorColor");
		alpha = ui.getFloat("alpha");
		if (isFocused()) {
			color = getFocusedColor();
			alpha = 1;
		}
		label.setColor(color);
		label.setAlpha(alpha);

		// The icon stays white, at 90% of the scheme alpha.
		myWeatherIcon.setColor(0xffffff);
		myWeatherIcon.setAlpha(ui.getFloat("alpha") * 0.9f);
	}

	private void updateContent()
	{
		if (isToday)
		{
			updateTodayTile();
		}
		else
		{
			updateForecastTile();
		}
	}


	/**
	 * Only reached when isToday is false, which is also the only case where doInit creates
	 * myLimitedWeatherStub.
	 */
	private void updateForecastTile()
	{
		ForecastWeather forecast = myHost.getLocation().weather.forecast;

		myWeather = null;

		// No interval for the tile's moment leaves myWeather null, which hides the icon and
		// temperature.
		WeatherInterval interval = forecast.findForecastIntervalForGmt(myMoment.getUtcTime());
		if (interval != null)
		{
			myWeather = interval.getWeather();
		}

		long gmt = myMoment.getDayStart();
		myTitleTxt.setText(formatTitle(gmt));

		updateTemperatureLabel(interval);
		
		updateSkyImage();
		
		myLimitedWeatherStub.setVisible(limitedDay);

		getContent().invalidate();
		((LayoutContainer)myLimitedWeatherStub.parent).invalidate();
	}
	
	private void updateSkyImage()
	{
		// The icon is hidden for limited days and when no forecast interval was found.
		boolean isWeatherAvailable = !limitedDay && myWeather != null;
		if (!isWeatherAvailable)
		{
			myWeatherIcon.setVisible(false);
			return;
		}

		myWeatherIcon.selectWeather(myWeather, false);

		float v = 1;
		myWeatherIcon.setPrecipitationChance(v);
		((Control)myWeatherIcon.parent).invalidate();
	}
	
    private void updateTemperatureLabel(WeatherInterval interval)
    {
    	TextLabel label = myTemperatureTxt;
		float value = findForecastTemperature(interval);
		boolean isVisible = !Float.isNaN(value) && !limitedDay;
		label.setVisible(isVisible);
    	if (!isVisible) return;
    	
		String text = AspectStore.format("temperature", value, false);
		// A degree sign is appended when the current aspect is not metric.
		if (!AspectStore.getAspect().isMetric())
		{
			text = text + "\u00b0"; 
		}
		label.setText(text);
		((Control)label.parent).invalidate();
    }
	
	/**
	 * In the today tile, the temperature label shows a date string instead and the weather icon is
	 * hidden.
	 */
	private void updateTodayTile()
	{
		float scale = getStage().getUiManager().getScale();
		myTitleTxt.setText(RtlConfig.localize("Today"));
        
		long gmt = myMoment.getDayStart();
    	TextLabel label = myTemperatureTxt;
    	
        int dayOfWeek = TimeUtil.getDayOfWeek(gmt);
        // TimeUtil.getMonth is treated as 1-based, hence the - 1 index into the month names.
        String month = (String)DateStrings.getMonthNames().get(TimeUtil.getMonth(gmt) - 1);
        String day = "" + TimeUtil.getDayOfMonth(gmt);
        if (DateStrings.getShortMonthNames().size() == 0) throw new RuntimeException("DateStrings.getShortMonthNames is 0, locale=" + RtlConfig.getLocale());
        
        String weekDay = (String)DateStrings.getShortWeekdayNames().get(dayOfWeek);
        String locale = RtlConfig.getLanguageCode(RtlConfig.getLocale());
        String text = TimeTextUtil.format(month, weekDay, day, locale);
        // For fa and ar the combined format is replaced by month and day only.
        if ("fa".equals(locale) || "ar".equals(locale))
        {
        	text = month + " " + day; // fix for RTL locales
        }
      
		myHackContentLayout.setOffsetX(2.5f * scale);
		label.setX(0);
		label.setText(text);
		myWeatherIcon.setVisible(false);
		((Control)label.parent).invalidate();
        getContent().invalidate();
	}

	/**
	 * A tile is active only with a parent and while visible. Listeners are added or removed only
	 * on a change, so they are never doubled. On activation the content is marked invalid, because
	 * location changes were not heard while inactive.
	 */
	private void validateActivity()
	{
		boolean isActive = parent != null && isVisible();
		if (myIsActive == isActive) return;
		myIsActive = isActive;
		if (isActive)
		{
			myHost.getLocation().onChange.addListener(onLocationChange);
	        startTouchListening();
			myIsContentInvalid = true;
			invalidateAll();
		}
		else
		{
			myHost.getLocation().onChange.removeListener(onLocationChange);
			stopTouchListening();
		}
	}
	
	private EventDispatcher<Event> onLocationChange = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta)((DataEvent)event).data;
			// Only full changes or weather changes rebuild content.
			if (delta.all || delta.weather != null){
				myIsContentInvalid = true;
				invalidateAll();
			}
		}
	};
	
	@Override
	protected void doDispose()
	{
        // The location listener exists only while active, so it is removed only then.
        if (myIsActive)
        {
            myHost.getLocation().onChange.removeListener(onLocationChange);
        }
        stopTouchListening();
        myWeather = null;
        // After dispose, nothing that reads myHost or myMoment may run.
        myHost = null;
        myMoment = null;
	}

	@Override
	protected void doInit()
	{
		float scale = getStage().getUiManager().getScale();
        ((LinearLayout)((LayoutContainer)this.getContent()).getLayout()).setTopMargin(myHost.topMargin);

        FontStyle style;
        style = smallFontStyle;
        // The title uses the medium style for today or on large screens.
        if (isToday || DeviceFlags.isLargeScreen)
        {
            style = mediumFontStyle;
        }

        GlyphFontManager fontManager = (GlyphFontManager)getStage().getFontManager();
        TextLabel label = new TextLabel(fontManager, style);
        label.name = "title";
		myTitleTxt = label;
        this.getContent().addChild(label);
        LayoutContainer lc;
        {
			ContentLayout hackLayout = new ContentLayout();
        	lc = new LayoutContainer(hackLayout);
        	lc.name = "hc";
			hackLayout.setOffsetX(0);
			hackLayout.setOffsetY(0);
			// The inner container holds icon, temperature and stub, offset per device in doLayout.
			hackLayout.setAlign(2);
			myHackContentLayout = hackLayout;
            this.getContent().addChild(lc);
        }
		WeatherIconControl icon = new WeatherIconControl(myHost.smallWeatherIconMc.getSkinData());
        icon.name = "sky_icon";
        myWeatherIcon = icon;
        lc.addChild(icon);
            
        style = smallFontStyle;
        // The temperature reverses the title rule: medium for other days or on large screens.
        if (!isToday || DeviceFlags.isLargeScreen)
        {
            style = mediumFontStyle;
        }
        label = new TextLabel(fontManager, style);
        label.name = "temperature";
		myTemperatureTxt = label;
		if (isToday)
		{
			// On non-phone devices the today label's pivot moves by floor(-5 * scale).
			if (!DeviceFlags.isPhone)
			{
				myTemperatureTxt.setPivotY((float)Math.floor(-5 * scale));
			}
		}
        lc.addChild(label);

		mySelectionUnderline = new ColorRect();
		mySelectionUnderline.setColor(0xffffff);
		mySelectionUnderline.setAlpha(0.5f);
		mySelectionUnderline.setHeight(3 * scale);

        if (!isToday)
        {
			myLimitedWeatherStub = createLimitedWeatherStub();
            lc.addChild(myLimitedWeatherStub);
        }

        myIsContentInvalid = true;
        invalidateAll();
	}
	
	@Override
	protected void doLayout()
	{
		// Content is rebuilt before super.doLayout, so the layout measures the new text and
		// visibility.
		if (myIsContentInvalid)
		{
			myIsContentInvalid = false;
			updateContent();
		}
        
		float scale = getStage().getUiManager().getScale();
        // Non-phone landscape uses a 7 * scale offset; phones and portrait use 4 * scale.
        float xOffset = !DeviceFlags.isPhone && !getStage().isPortraitOrientation() ? 7 * scale : 4 * scale;
		myHackContentLayout.setOffset(xOffset);

		mySelectionUnderline.setY(getHeight() - mySelectionUnderline.getHeight());
		mySelectionUnderline.setWidth(getWidth());
		updateColor();

		super.doLayout();
	}

    @Override
	protected DisplayObject doPickSkin()
    {
    	// Focused skin comes first, then the round-top selected skin if the host is round-topped,
    	// then the selected skin, then the default. Pressing counts as selected.
    	boolean selected = isPressed() || myIsSelected;
    	if (isFocused() && getFocusedSkin() != null)
    	{
    		return getFocusedSkin();
    	}
        if (selected && mySelectedSkinRoundTop != null && myHost.isRoundTop())
        {
            return mySelectedSkinRoundTop;
        }
        if (selected && mySelectedSkin != null)
        {
            return mySelectedSkin;
        }
        return getDefaultSkin();
    }

	@Override
	protected void doStageAdded()
	{
		super.doStageAdded();
		// Adding to the stage can activate the tile, since activity depends on parent and
		// visibility.
		validateActivity();
        getStage().getUiManager().getOnSchemeChange().addListener(onSchemeChange);
	}

	@Override
	protected void doStageRemoved()
	{
        // Removes the scheme listener added in doStageAdded, then re-checks activity.
        getStage().getUiManager().getOnSchemeChange().removeListener(onSchemeChange);
		validateActivity();
		super.doStageRemoved();
	}

	@Override
	public void dragged()
	{
		super.dragged();
        // Clearing pressed makes onTouchEnd return early, so a drag never becomes a tap.
        setPressed(false);
	}

	public Moment getMoment()
	{
		return myMoment;
	}

	public boolean getSelected()
	{
		return myIsSelected;
	}

	public TextLabel getTemperatureLabel()
	{
		return myTemperatureTxt;
	}

	public TextLabel getTitleLabel()
	{
		return myTitleTxt;
	}
	
	public void invalidateContent()
	{
		myIsContentInvalid = true;
		invalidate();
	}

	@Override
	public void setFocused(boolean value)
	{
		super.setFocused(value);
		myHost.afterTileFocused(value);
	}
	
	/**
	 * mySelectionUnderline is created in doInit, so this must not be called before init.
	 */
	public void setSelected(boolean value)
	{
		if (myIsSelected == value) return;
		myIsSelected = value;
		mySelectionUnderline.setVisible(value);
		invalidateAll();
	}
	
	public void setSelectedSkin(DisplayObject value)
	{
		if (mySelectedSkin == value) return;
		mySelectedSkin = value;
		invalidateSkin();
	}
	
	public void setSelectedSkinRoundTop(Skin value)
	{
		if (mySelectedSkinRoundTop == value) return;
		mySelectedSkinRoundTop = value;
		invalidateSkin();
	}

	@Override
	public void setVisible(boolean value)
	{
		if (isVisible() == value) return;
		super.setVisible(value);
		// Showing or hiding changes activity, which subscribes or unsubscribes listeners.
		validateActivity();
	}

	public void startTouchListening()
	{
		getOnMotion().addListener(onMotionSignal);
	}
	
	public void stopTouchListening()
	{
		getOnMotion().removeListener(onMotionSignal);
	}
	
	@Override
	public void validate()
	{
		// Hidden tiles skip validation; on becoming visible, validateActivity marks content
		// invalid again.
		if (!isVisible())
		{
			return;
		}
		super.validate();
	}
	
	private EventDispatcher<Event> onMotionSignal = new EventDispatcher<Event>() {

		@Override
		public void onEvent(Event event) {
			MotionEvent me = (MotionEvent)event;
	        // Every motion event is consumed, even when the host ignores interaction.
	        me.consumed = true;

			if (!myHost.isInteractive()) return;

			if (me.isBegan()) {
				DayTile.this.onTouchBegan(me);
			}
			else if (me.isMove())
			{
				onTouchMove(me);
			}
			else if (me.isEnd())
			{
				onTouchEnd(me);
			}
		}
	};

    private void onTouchBegan(MotionEvent motionEvent)
	{
		myDragStartPoint = new Point(motionEvent.getX(), motionEvent.getY());
		setPressed(true);
	}
	
    private void onTouchEnd(MotionEvent me)
    {
	    // Only a touch that began on this tile and was not dragged can finish a tap.
	    if (!isPressed()) return;
        setPressed(false);
        // The host is told on every release, before the hit and cancel checks.
        myHost.updateTileVisibility(this);
	    if (!isHit()) return;
	    // type 3: the touch was cancelled
	    if (me.getAction() == 3) return;

        action();

    }
    
    
	private void onTouchMove(MotionEvent me)
	{
	}

}
