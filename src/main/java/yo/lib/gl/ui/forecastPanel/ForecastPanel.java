/*
 * Shows a horizontally scrolling row of day tiles, one tile per day starting from the forecast's
 * today date, and highlights the tile whose date matches the local day of a shared Moment.
 * Location changes, visibility changes and a timer that fires just after midnight go through
 * update. Unit-system and locale changes drop the tiles and invalidate the panel. Either path
 * leads doLayout to size the cells, fill the tile container through updateContent and configure
 * the SwipeController. Swipe scrolling moves the scrolled container and hides tiles that are off
 * screen. While the panel or one of its tiles has focus, the left and right arrow keys move the
 * Moment by one day, and the selection follows it.
 */
package yo.lib.gl.ui.forecastPanel;

import time.DelayedTimer;
import time.TimeUtil;

import java.util.ArrayList;

import common.BuildConfig;

import locale.RtlConfig;

import aspects.AspectStore;

import layout.HorizontalLayout;

import device.DeviceFlags;
import platform.Logger;

import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.SwipeController;
import rs.lib.mp.color.HslColor;
import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.ColorRect;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.KeyEvent;
import rs.lib.mp.pixi.MovieClip;
import rs.lib.mp.pixi.Rectangle;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.time.Moment;

import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.location.Location;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.weather.LocationWeatherDelta;

public class ForecastPanel extends Control {
	public static float BUTTON_HOVER_BACKGROUND_ALPHA = 0.4f;
	public static float BUTTON_PRESSED_BACKGROUND_ALPHA = 0.5f;
	public static int BUTTON_SELECTED_BACKGROUND = 0xffffff;
	public static float BUTTON_SELECTED_BACKGROUND_ALPHA = 0.8f;
	public static float SIDE_GAP = 120;
	public static float STRIPE_VECTOR_HEIGHT = 5f;
	public static Rectangle sHelperRect = new Rectangle();

	/**
	 * When true, each selection change also swipes the strip so the newly selected tile is brought
	 * into view.
	 */
	private boolean myIsAutoSwipeToSelection;
	private DelayedTimer myLiveDateChangeTimer;
	/**
	 * Start of the forecast's first day, in local milliseconds; updateContent adds one day per
	 * tile from here.
	 */
	private long myTodayDate;
	private int myForecastDayCount;
	/**
	 * Number of tiles actually laid out; doLayout never makes it smaller than the page cell count,
	 * so a short forecast is padded with extra tiles.
	 */
	private int myDayCount;
	/**
	 * Index of the selected tile in the tile container, or -1 when no tile is selected.
	 */
	private int mySelectedDayIndex;
	/**
	 * Tiles at or past this index that are still within the forecast are marked limitedDay; -1
	 * turns the marking off.
	 */
	private int myLimitedDayCount;
	private boolean myIsRoundTop;
	private boolean myIsTileFocused;
	private boolean myIsFocusKeyListened;
	private ColorRect myLeftField;
	private ColorRect myRightField;
	/**
	 * Fractional cell width; updateContent rounds each tile's width separately so that the tiles
	 * still add up to the whole strip.
	 */
	private float myCellWidth;
	private float myTilesWidth;
	private Location myLocation;
	private Moment myMoment;
	private ArrayList<Control> myDayTilesCache;
	private Container myContentContainer;
	private Container myScrolledContainer;
	private Container myContent;
	private Control myTileContainer;
	private SwipeController mySwipeController;
	private ColorRect mySelectionUnderline;
	private DayTile mySelectedTile;
	private DayOutline myDayOutline;
	private int myPageCellCount;
	private Control myTimeBar;
	public MovieClip smallWeatherIconMc;

	public boolean isFixedWidth = false;
	public int topMargin = 0;
	public int sideMargin = 0;
	public boolean showSideFields = true;
	public float minCellWidth = 150;
	public int background = 0xffffff;
	public float backgroundAlpha = 0.5f;
	public HslColor tempHsl = new HslColor();

	/**
	 * Registered on the stage's key dispatcher only while the panel or one of its tiles has focus,
	 * as managed by updateFocusKeyListener.
	 */
	private EventDispatcher<Event> onKey = (Event e) -> {

		KeyEvent ke = (KeyEvent)e;

		int kc = ke.getKeyCode();
		int kt = ke.getAction();

		// Only actions 0 and 2 are handled; any other action, and any other key, is left
		// unconsumed for other listeners.
		if (kt == 0 || kt == 2) {
			// 21 and 22 are the left and right arrow keys
			if (kc == 21) {
				onLeft(ke);
				ke.consumed = true;
			}
			else if (kc == 22) {
				onRight();
				ke.consumed = true;
			}
		}

	};

	private EventDispatcher<Event> onSwipeScrollX = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event e) {
			reflectScrollX(mySwipeController.getScrollX());
		}
	};

	/**
	 * Accepts index-change events without acting on them; scrolling is followed through
	 * onSwipeScrollX instead.
	 */
	private EventDispatcher<Event> onSwipeIndexChange = (Event e) -> {
	};

	private EventDispatcher<Event> onUnitSystemChange = (Event event) -> {
		// Deferred through the thread controller, then the tiles are dropped so the next layout
		// rebuilds each one with the new unit system.
		getThreadController().post(() -> {
			dropTiles();
			invalidateAll();
			return null;
		});
	};

	private EventDispatcher<Event> onLocaleChange = (Event event) -> {
		getThreadController().post(() -> {
			dropTiles();
			invalidateAll();
			return null;
		});
	};

	private EventDispatcher<Event> onDebugGmtChange = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event e) {
			getThreadController().post(() -> {
				// Besides rebuilding the tiles, recomputes today's date, because a changed GMT
				// offset can move the day boundary.
				myTodayDate = myLocation.weather.forecast.createTodayDate();
				dropTiles();
				invalidateAll();
				return null;
			});
		}
	};

	private EventDispatcher<Event> onLocationChange = (Event event) -> {
		// Reacts only when the whole location, its info, or its whole weather or forecast changed;
		// other weather deltas leave the panel untouched.
		LocationDelta delta = (LocationDelta)((DataEvent)event).data;
		if (!(delta.all || delta.info)) {
			LocationWeatherDelta wd = delta.weather;
			if (wd == null || (!wd.all && !wd.forecast)) return;
		}
		update();
	};

	private EventDispatcher<Event> onMomentChange = (Event event) -> {
		updateSelection();
	};

	private EventDispatcher<Event> onLiveDateChangeTick = (Event event) -> {
		update();
	};

	private EventDispatcher<Event> onSchemeChange = (Event event) -> {
		updateColor();
	};

	/**
	 * Builds the view tree panel > content container > scrolled container > content > tile
	 * container; scrolling shifts only the scrolled container, so the side fields added to the
	 * content scroll along with the tiles.
	 */
	public ForecastPanel(Location location) {
		myLocation = location;
		name = "ForecastPanel";
		setInteractive(true);

		setFocusable(true);

		myMoment = new Moment();
		myDayTilesCache = new ArrayList<Control>();

		myContentContainer = new Container();
		addChild(myContentContainer);

		myScrolledContainer = new Container();
		myContentContainer.addChild(myScrolledContainer);

		myContent = new Container();
		myContent.name = "content";
		myScrolledContainer.addChild(myContent);

		HorizontalLayout layout = new HorizontalLayout();
		layout.pixelSnap = true;
		layout.setGap(0);
		LayoutContainer ret = new LayoutContainer(layout);
		ret.setAutoSize(false);
		myTileContainer = ret;

		myTileContainer.name = "tileContainer";
		myContent.addChild(myTileContainer);

		smallWeatherIconMc = new MovieClip(CoreStage.getThreadInstance().uiAtlas.getFrames("weather_icon"));
	}

	/**
	 * Side fields are sideMargin wide; updateContent then sets their height to the tile
	 * container's height.
	 */
	private ColorRect createMargin() {
		UiManager uiManager = getStage().getUiManager();
		float scale = uiManager.getScale();

		ColorRect result = new ColorRect();
		result.setSize(sideMargin, 40);
		return result;
	}

	/**
	 * Detaches every tile, removing from the end, but the tiles stay in myDayTilesCache, so
	 * updateContent attaches the same instances again and refreshes their content.
	 */
	private void dropTiles() {
		Control tileContainer = myTileContainer;
		while (tileContainer.getChildren().size() != 0) {
			tileContainer.removeChild(tileContainer.getChildAt(tileContainer.getChildren().size() - 1));
		}
	}

	private int findForecastDayCount() {
		return myLocation.weather.forecast.findForecastDayCount();
	}

	// Delay until one second past the start of the next day
	private long findNextDateDelayMs(long now) {
		long day = TimeUtil.startOfDay(now);
		long tomorrow = day + 86400000L;
		tomorrow += 1000;
		long result = tomorrow - now;

		return result;
	}

	private int findSelectedDayIndex() {

		long date = myMoment.getLocalDay();
		long tomorrow = myTodayDate;

		// The result is -1 whenever the day difference is negative or not below myDayCount, so a
		// Moment outside the strip leaves no tile selected.
		long delta = TimeUtil.daysBetween(date, tomorrow);

		if (delta < 0 || delta > (myDayCount - 1)) {
			return -1;
		}

		return (int)delta;
	}

	/**
	 * In left-to-right layout the left field ends at x 0 and the right field starts where the
	 * tiles end. In right-to-left layout the tile container sits at the panel's right edge, so
	 * both fields are placed relative to its x.
	 */
	private void layoutMargins() {
		boolean rtl = RtlConfig.isRtl;

		if (myLeftField != null) {
			float x = (float)Math.floor(-myLeftField.getWidth());

			if (rtl) {
				x = (myTileContainer.getX() - myTileContainer.getWidth()) - (float)Math.floor(myLeftField.getWidth());
			}

			myLeftField.setX(x);

			x = (float)Math.floor(myTilesWidth);

			if (rtl) {

				x = myTileContainer.getX();
			}

			myRightField.setX(x);
		}
	}

	/**
	 * The underline sits at the bottom of the panel, 2 × uiScale thick, and spans the tile
	 * including its left and right padding.
	 */
	private void layoutSelection() {
		DayTile item = mySelectedTile;
		float uiScale = getStage().getUiManager().getScale();

		Sprite s = mySelectionUnderline;
		if (s != null) {
			s.setVisible(item != null);
			if (item != null) {

				s.setX(item.getX() - item.paddingLeft);
				s.setY(getHeight() - (int)(2 * uiScale));
				s.setSize(item.getWidth() + item.paddingLeft + item.paddingRight, (int)(2 * uiScale));

			}
		}

		layoutMargins();

		// While focus is inside the panel it is handed to the selected tile; if no tile is
		// selected but a tile held focus, the panel itself takes the focus back.
		if (isFocused() || myIsTileFocused) {
			if (mySelectedTile != null) {

				mySelectedTile.setFocused(true);
			}
			else if (myIsTileFocused) {
				setFocused(true);
			}

			if (myDayOutline != null) {
				myDayOutline.update();
			}
		}
	}

	/**
	 * Computes the start of tomorrow from the current time in the Moment's time zone. If stepping
	 * the Moment back one day would land at or before that point, it goes live instead, or, when
	 * it is already live and the key is not a repeat, focus leaves the panel to the left. Example:
	 * a Moment at noon tomorrow gives a candidate of noon today, which is not past the start of
	 * tomorrow, so goLive is called.
	 */
	private void onLeft(KeyEvent ke) {
		long time = TimeUtil.localTimeMs(myMoment.getTimeZone());
		long day = TimeUtil.startOfDay(time);
		long tomorrow = day + 86400000L;

		long date = myMoment.getLocalTimeMs();

		long yesterday = date - 86400000L;
		if (yesterday <= tomorrow) {
			if (myMoment.isLive() && ke.getRepeatCount() == 0) {
				UiManager uiManager = getStage().getUiManager();
				uiManager.getFocusManager().moveFocusLeft();
			}
			else {
				myMoment.goLive();
			}
		}
		else {
			myMoment.setLocalDay(yesterday);
			myMoment.apply();
		}
	}

	/**
	 * No upper bound is checked here; if the new day falls past the strip, findSelectedDayIndex
	 * returns -1 and no tile stays selected.
	 */
	private void onRight() {
		myMoment.setLocalDay(myMoment.getLocalTimeMs() + 86400000L);
		myMoment.apply();
	}

	private void reflectScrollX(float scrollX) {

		// The scroll offset is floored so the tiles land on whole pixels, and tile visibility is
		// then recomputed for the new offset.
		myScrolledContainer.setX((float)Math.floor(scrollX));
		updateTilesVisibility();
	}

	private void revealSelectionFar() {
		SwipeController swipeController = mySwipeController;
		if (swipeController == null) return;

		int selectionIndex = mySelectedDayIndex;
		if (selectionIndex == -1) return;

		// The index to swipe to lies one page short of a full page in the returned direction,
		// clamped to the strip. Example: with the selection at 3, a page of 7 cells and a
		// direction of 1, the index is 3 + 6 = 9, which is then capped at myDayCount − 1.
		float w = swipeController.findRevealDirection(selectionIndex);

		if (selectionIndex == -1) {

			mySwipeController.resetScroll();
			return;
		}

		if (w == 0) return;

		int index = (int)(selectionIndex + w * (myPageCellCount - 1));
		if (index < 0) index = 0;
		if (index > myDayCount - 1) index = myDayCount - 1;

		mySwipeController.swipeToIndex(index);
	}

	/**
	 * A location without an id is treated as an error, while a location without info is skipped
	 * quietly. This method calls stop on the timer, so it relies on doInit having created it. The
	 * timer is restarted here so that the next refresh lands just after the coming midnight.
	 */
	private void update() {
		if (myLocation.getId() == null) {
			throw new RuntimeException("locationId is null");
		}

		if (myLocation.getInfo() == null) return;

		updateLiveDateChangeTimer();

		myTodayDate = myLocation.weather.forecast.createTodayDate();
		myForecastDayCount = findForecastDayCount();
		invalidateAll();
	}

	private void updateColor() {
		if (getStage() == null) return;

		UiManager uiManager = getStage().getUiManager();

		Sprite s;

		if (myLeftField != null) {
			myLeftField.setColor(uiManager.getColor("darkBackgroundColor"));
			myLeftField.setAlpha(uiManager.getFloat("darkBackgroundAlpha"));
		}

		s = myRightField;
		if (s != null) {
			myRightField.setColor(uiManager.getColor("darkBackgroundColor"));
			myRightField.setAlpha(uiManager.getFloat("darkBackgroundAlpha"));
		}

		s = myDayOutline;
		if (s != null) {
			s.setColor(uiManager.getColor("focusColor"));
		}

	}

	/**
	 * Relies on myDayCount, myCellWidth and the tile container height that doLayout sets just
	 * before calling it.
	 */
	private void updateContent() {
		float timeZone = myLocation.weather.forecast.timeZone;

		long date = myTodayDate;
		int dayCount = myDayCount;
		Control tileContainer = myTileContainer;

		// Extra tiles are trimmed only when the day count is positive; a count of 0 or -1 leaves
		// the attached tiles in place.
		if (dayCount != -1 && dayCount != 0) {
			while (tileContainer.getChildren().size() > dayCount) {
				tileContainer.removeChild(tileContainer.getChildAt(tileContainer.getChildren().size() - 1));
			}
		}

		// The two side fields are created once, the first time content is built, and only when
		// showSideFields is set.
		if (myLeftField == null && showSideFields) {
			ColorRect child = createMargin();

			myLeftField = child;
			child.name = "leftMargin";
			child.setHeight(myTileContainer.getHeight());
			myContent.addChild(child);

			child = createMargin();
			myRightField = child;
			child.name = "rightMargin";
			child.setHeight(myTileContainer.getHeight());
			myContent.addChild(child);

			updateColor();
		}

		float x = 0;

		for (int i = 0; i < dayCount; i++) {
			DayTile item;
			if (i < tileContainer.getChildren().size()) {
				item = (DayTile)tileContainer.getChildAt(i);
			}
			else {

				if (i < myDayTilesCache.size()) {
					item = (DayTile)myDayTilesCache.get(i);
				}
				else {
					// isToday is set only when a tile is first created; it is at index 0, and
					// cached tiles keep their index, so the flag stays correct.
					item = new DayTile(this);
					item.isToday = i == 0;
					item.setVisible(false);
					myDayTilesCache.add(item);
				}

				tileContainer.addChild(item);
			}
			if (item == null) {
				Logger.warning("ForecastPanel.updateContent(), tile is null, i=" + i + ", this.update skipped, date=" + date);

				return;
			}

			// Example with myCellWidth 85.714: tile 0 gets floor(85.714) − 0 = 85 and tile 1 gets
			// floor(171.43) − 85 = 86, so the rounded widths never leave a gap between tiles.
			int wi2 = (int)(Math.floor(x + myCellWidth) - Math.floor(x));

			item.firstTile = i == 0;
			item.lastTile = i == dayCount - 1;

			item.setWidth(wi2);
			x += myCellWidth;

			item.setHeight(myTileContainer.getHeight());

			// Example: with a limited count of 3 and 10 forecast days, tiles 3 to 9 are limited;
			// padding tiles past the forecast are never marked as limited.
			item.limitedDay = i >= myLimitedDayCount && myLimitedDayCount != -1 && i < myForecastDayCount;

			Moment moment = item.getMoment();
			moment.setTimeZone(timeZone);

			// Each tile's Moment is locked to its own local day in the forecast's time zone, one
			// day after the previous tile.
			moment.setLocalDay(date);
			moment.setLocalLock(true);
			moment.apply();

			item.invalidateContent();
			item.validate();

			date += 86400000L;
		}
		myTilesWidth = x;
		layoutMargins();

		tileContainer.invalidate();
		tileContainer.validate();

		updateTilesVisibility();

	}

	private void updateFocusKeyListener() {
		if (getStage() == null) return;

		boolean value = false;

		if (isFocused() || myIsTileFocused) {
			value = true;
		}

		// This guard keeps onKey from being added to or removed from the stage twice.
		if (myIsFocusKeyListened == value) return;

		myIsFocusKeyListened = value;

		if (myDayOutline != null) {
			myDayOutline.setVisible(value);
		}

		if (value) {
			getStage().getOnKey().add(onKey);
		}
		else {
			getStage().getOnKey().remove(onKey);
		}
	}

	private void updateLiveDateChangeTimer() {
		myLiveDateChangeTimer.stop();

		long time = TimeUtil.localTimeMs(myMoment.getTimeZone());
		long nextDayDelay = findNextDateDelayMs(time);
		myLiveDateChangeTimer.setDelay(nextDayDelay);
		myLiveDateChangeTimer.start();
	}

	private void updateSelection() {
		int newSelectionIndex = findSelectedDayIndex();
		int selectionIndex = mySelectedDayIndex;

		// Returns early only when a real selection is unchanged, so a -1 index is recomputed every
		// time.
		if (selectionIndex != -1 && selectionIndex == newSelectionIndex) return;

		DayTile newSelection = null;

		if (newSelectionIndex != -1) {
			selectionIndex = newSelectionIndex;
		}
		else {
			selectionIndex = -1;
		}

		// The tile is looked up by position, so the container's tiles must already be in date
		// order, which updateContent ensures.
		if (selectionIndex != -1 && myTileContainer.getChildren().size() != 0) {
			newSelection = (DayTile)myTileContainer.getChildAt(selectionIndex);
		}

		DayTile selection = mySelectedTile;

		if (selection == newSelection) return;

		if (selection != null) {
			selection.setSelected(false);
		}

		if (newSelection != null) {
			newSelection.setSelected(true);
		}
		else {
			selectionIndex = -1;
		}

		mySelectedTile = newSelection;
		mySelectedDayIndex = selectionIndex;

		if (newSelection != null && myIsAutoSwipeToSelection) {
			revealSelectionFar();
		}

		layoutSelection();
	}

	private void updateTilesVisibility() {
		Container container = myTileContainer;
		int count = myDayCount;

		for (int i = 0; i < count; i++) {
			// The tile is looked up by position, and a pressed tile keeps its current visibility.
			DayTile item = (DayTile)container.getChildAt(i);

			if (item == null) {
				Logger.warning("ForecastPanel, tile missing, i=" + i);
				continue;
			}

			if (item.isPressed()) continue;

			updateTileVisibility(item);
		}
	}

	public void afterTileFocused(boolean value) {
		myIsTileFocused = value;
		updateFocusKeyListener();
	}

	@Override
	protected void doDispose() {
		if (mySwipeController != null) {
			mySwipeController.onIndexChange.removeListener(onSwipeIndexChange);
			mySwipeController.onScrollX.removeListener(onSwipeScrollX);
			mySwipeController.detach();
			mySwipeController.dispose();
			mySwipeController = null;
		}

		AspectStore.unitSystemEvent.remove(onUnitSystemChange);
		RtlConfig.localeEvent.remove(onLocaleChange);

		if (BuildConfig.debug) {
			TimeUtil.gmtChangeEvent.remove(onDebugGmtChange);
		}

		// The timer exists only after doInit, hence the null check.
		if (myLiveDateChangeTimer != null) {
			myLiveDateChangeTimer.tickEvent.remove(onLiveDateChangeTick);
			myLiveDateChangeTimer.stop();
		}
		myLocation = null;
	}

	@Override
	protected void doInit() {
		mySwipeController = new SwipeController();

		mySwipeController.onScrollX.add(onSwipeScrollX);
		mySwipeController.onIndexChange.add(onSwipeIndexChange);

		SwipeController swipeController = mySwipeController;
		swipeController.snapToCells = true;
		swipeController.inertiaEnabled = true;
		swipeController.bounceEnabled = true;

		swipeController.setMargin(sideMargin);
		swipeController.attach(this);

		AspectStore.unitSystemEvent.add(onUnitSystemChange);
		RtlConfig.localeEvent.add(onLocaleChange);

		if (BuildConfig.debug) {
			TimeUtil.gmtChangeEvent.add(onDebugGmtChange);
		}

		// The one-second delay is only an initial value; update replaces it with the time until
		// the next midnight.
		myLiveDateChangeTimer = new DelayedTimer(1000);
		myLiveDateChangeTimer.tickEvent.add(onLiveDateChangeTick);

		UiManager uiManager = getStage().getUiManager();
		float uiScale = uiManager.getScale();

		float h;
		h = (float)Math.floor(48 * uiScale);
		// The panel is 48 × uiScale tall on phones and 70 × uiScale tall on other devices.
		if (DeviceFlags.isPhone) {

			h = (float)Math.floor(48 * uiScale);
		}
		else {
			h = (float)Math.floor(70 * uiScale);
		}

		setHeight(h);
	}

	@Override
	protected void doLayout() {
		if (!isVisible()) return;
		if (getStage() == null) return;

		UiManager uiManager = getStage().getUiManager();
		float uiScale = uiManager.getScale();

		if (isAllInvalid() || isSizeInvalid()) {
			int pageCellCount;
			float tileWidth;
			int tcc;
			float x0;

			minCellWidth = (float)Math.floor(74 * uiScale);
			if (!DeviceFlags.isPhone) {
				if (getStage().isPortraitOrientation()) {
					minCellWidth = (float)Math.floor(94 * uiScale);
				}
				else {
					minCellWidth = (float)Math.floor(114 * uiScale);
				}
			}

			// Example on a 600-wide phone at scale 1: the minimum cell is 74, so there are
			// floor((600 − 37) / 74) = 7 cells per page, and tiles are 600 / 7.5 = 80 wide with a
			// 40 offset so that half a tile peeks in.
			pageCellCount = (int)Math.floor((getWidth() - minCellWidth / 2) / minCellWidth);
			tcc = myForecastDayCount;
			tileWidth = (float)getWidth() / (0.5f + pageCellCount);

			x0 = tileWidth / 2;

			// When the forecast fits on one page, or the width is fixed, the strip is padded to
			// exactly one page with no offset. Example: 600 / 7 ≈ 85.71 per tile.
			if (isFixedWidth || tcc <= pageCellCount) {
				tcc = pageCellCount;
				tileWidth = (float)getWidth() / pageCellCount;
				x0 = 0;
			}

			myDayCount = tcc;
			myCellWidth = tileWidth;
			if (myPageCellCount != pageCellCount) {
				myPageCellCount = pageCellCount;
			}

			myTileContainer.setHeight(getHeight());
			updateContent();
			myTileContainer.validate();

			float x = 0;

			if (RtlConfig.isRtl) {
				x = getWidth();
			}

			myTileContainer.setX(x);

			SwipeController swipeController = mySwipeController;
			swipeController.setCellCount(myDayCount);
			swipeController.setCellWidth(myCellWidth);
			swipeController.setPageCellCount(myPageCellCount);
			swipeController.setOffset(x0);
			swipeController.setViewportWidth(getWidth());

			// Selection is resolved only after updateContent, because it looks the tile up among
			// the container's children.
			updateSelection();
			revealSelectionFar();
		}

		layoutSelection();

		boolean debugLayout = BuildConfig.debugLayout;
		// The hit area always covers the whole panel, so a tap or swipe anywhere on it reaches the
		// panel.
		if (getHitRect() == null) {
			setHitRect(new Rectangle(0, 0, getWidth(), getHeight()));
		}
		else {
			getHitRect().setWidth(getWidth());
			getHitRect().setHeight(getHeight());
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();

		// The day outline is created once and stays hidden until updateFocusKeyListener shows it
		// while focus is inside the panel.
		if (DeviceFlags.hasDayOutline && !BuildConfig.disableDayOutline && myDayOutline == null) {
			DayOutline child = new DayOutline(this);

			child.setVisible(false);

			myDayOutline = child;
			addChild(child);
		}

		getStage().getUiManager().getOnSchemeChange().add(onSchemeChange);
		myMoment.onChange.add(onMomentChange);
		myLocation.onChange.add(onLocationChange);

		// Runs after the listeners are attached, so the first layout uses fresh forecast data.
		update();
		updateFocusKeyListener();
	}

	@Override
	protected void doStageRemoved() {

		getStage().getUiManager().getOnSchemeChange().remove(onSchemeChange);
		myMoment.onChange.remove(onMomentChange);
		myLocation.onChange.remove(onLocationChange);

		// The key listener is removed here as well, because it is attached to the stage the panel
		// is leaving.
		if (myIsFocusKeyListened) {
			getStage().getOnKey().remove(onKey);
			myIsFocusKeyListened = false;
		}
		super.doStageRemoved();
	}

	public Location getLocation() {
		return myLocation;
	}

	public Moment getMoment() {
		return myMoment;
	}

	public DayTile getSelectedTile() {
		return mySelectedTile;
	}

	public Control getTileContainer() {
		return myTileContainer;
	}

	public int getTimeBarHeight() {
		return (int)myTimeBar.getHeight();
	}

	public boolean isRoundTop() {
		return myIsRoundTop;
	}

	public void onTileTap(DayTile item) {
		revealSelectionFar();
	}

	public void resetPage() {
		if (mySwipeController == null) {
			Logger.warning("ForecastPanel.resetPage(), mySwipeController missing, skipped");
			return;
		}

		mySwipeController.setIndex(0);
	}

	public void setAutoSwipeToSelection(boolean value) {
		if (myIsAutoSwipeToSelection == value) return;

		myIsAutoSwipeToSelection = value;

		if (value) {
			revealSelectionFar();
		}
	}

	@Override
	public void setFocused(boolean value) {
		if (isFocused() == value) return;

		if (!value) {
			super.setFocused(false);
		}
		else if (mySelectedTile == null) {
			super.setFocused(true);
		}
		else {
			mySelectedTile.setFocused(true);
		}

		updateFocusKeyListener();
		invalidate();
	}

	public void setLimitedDayCount(int value) {
		if (myLimitedDayCount == value) return;

		myLimitedDayCount = value;
		invalidateAll();
		// Tiles are dropped so every tile is re-rendered with the new limitedDay flag on the next
		// layout.
		dropTiles();
	}

	public void setRoundTop(boolean value) {
		if (myIsRoundTop == value) return;

		myIsRoundTop = value;
		invalidateAll();
		dropTiles();
	}

	public void setTimeBar(Control value) {
		myTimeBar = value;
	}

	@Override
	public void setVisible(boolean value) {
		if (isVisible() == value) return;

		super.setVisible(value);
		// doLayout does nothing while the panel is hidden, so becoming visible again inside a
		// parent triggers update to refresh the content.
		if (parent == null) return;

		if (!value) {
			return;
		}

		update();
	}

	/**
	 * A tile counts as visible when any part of it overlaps the panel. Example: with a scroll of
	 * -200, a tile at x 160 and 80 wide starts at -40 and ends at 40, so it is shown.
	 */
	public void updateTileVisibility(DayTile item) {

		float parentX = myScrolledContainer.getX() + myTileContainer.getX();
		float x = parentX + item.getX();

		// In right-to-left layout the tile container's x equals the panel width, so the position
		// is taken from the scroll offset plus that width.
		if (RtlConfig.isRtl) {
			x = myScrolledContainer.getX() + getWidth() + item.getX();
		}

		boolean value = x + item.getWidth() >= 0 && x <= getWidth() - 0;

		if (item.isVisible() == value) return;

		item.setVisible(value);
		// A tile that was hidden is validated as soon as it is shown, so that it displays current
		// content.
		if (value) {

			item.validate();
		}
	}
}
