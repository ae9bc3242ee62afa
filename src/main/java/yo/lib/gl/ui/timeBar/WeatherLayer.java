/*
 * Lays out weather icons along the host time bar: a large icon for the live weather at the current
 * time, and small forecast icons placed at each forecast interval's start and thinned out where
 * they collide. doLayout hides every child and then runs layoutDay for today and, when the bar is
 * live and tomorrow is visible, for tomorrow. Children are pooled by name, so icons made in one
 * layout are reused in the next. Location and live-weather events only invalidate the layer; the
 * actual work happens in the next doLayout.
 */
package yo.lib.gl.ui.timeBar;

import common.BuildConfig;

import java.util.List;

import locale.RtlConfig;

import platform.Logger;

import rs.lib.mp.event.DataEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.pixi.IconTexture;
import rs.lib.mp.time.Moment;

import time.TimeUtil;

import yo.lib.gl.ui.weather.WeatherIconControl;
import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.location.LocationDelta;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.location.weather.ForecastWeather;
import yo.lib.mp.model.weather.WeatherInterval;
import yo.lib.mp.model.weather.icon.WeatherIcon;

public class WeatherLayer extends Control {
	private TimeBar myHost;
	private IconTexture mySmallWeatherIconMc;
	private IconTexture myLargeWeatherIconMc;

	/**
	 * Relayouts only for deltas that flag everything, carry a weather change, or flag info; any
	 * other location change is ignored.
	 */
	private EventListener onLocationChange =(event) -> {
			LocationDelta delta = (LocationDelta) ((DataEvent)event).data;
			if (delta.all || delta.weather != null || delta.info) {
				invalidateAll();
			}
		};
	private EventListener onMomentWeatherChange = (event) -> {invalidateLive();};
	private MomentModel myLiveMomentModel;
	private int myDirectionSign = 1;
	/**
	 * Set by invalidateLive and cleared at the start of each doLayout.
	 */
	protected boolean myIsLiveInvalid = false;
	/**
	 * Next pooled forecast icon slot; doLayout resets it to 0 so each layout reuses children
	 * "icon_0", "icon_1", … in the same order.
	 */
	private int myIconIndex = 0;
	/**
	 * When true, overlapping and same-frame forecast icons are no longer hidden or merged.
	 */
	private boolean myDebugShowAllIcons = false;

	public WeatherLayer(TimeBar host) {
		myHost = host;
		name = "weatherLayer";
		mySmallWeatherIconMc = new IconTexture(CoreStage.getThreadInstance().uiAtlas.getTexture("weather_icons"));
		myLargeWeatherIconMc = new IconTexture(CoreStage.getThreadInstance().uiAtlas.getTexture("weather_icons_large"));
	}

	private void fillForecastIcons(WeatherIconControl lastIcon, float endX) {
		fillForecastIcons(lastIcon, endX, false);
	}

	/**
	 * Times are local milliseconds; the interval start and end times are shifted from GMT by tz
	 * hours before being turned into x positions.
	 */
	private void layoutDay(long dayStart, long nextDayStart) {
		float scale = getStage().getUiManager().getDensity();
		long millis = System.currentTimeMillis();
		Moment moment = myHost.getMoment();
		float tz = moment.getTimeZone();
		long MS_1000 = 1000;
		long dayStartLocal = TimeUtil.getDayStart(dayStart);
		long fromX = TimeUtil.getLocalNow(tz);
		// Only true for the first call from a live doLayout; the tomorrow call passes a start one
		// day later, so it gets no live icon.
		boolean hasToday = moment.isLive() && TimeUtil.getDayStart(dayStart) == moment.getMillis();
		long dayEnd = 86400000 + dayStartLocal;
		long todayEndX = dayEnd - MS_1000;
		float x1 = myHost.getXForTime(todayEndX);

		float liveIconX = Float.NaN;
		WeatherIconControl liveIcon = null;
		if (hasToday) {
			liveIcon = requestLiveIcon();

			TimeUtil.getGmtNow();
			boolean isNight = myLiveMomentModel.isNight();
			liveIcon.selectWeather(myLiveMomentModel.weather, isNight);
			liveIconX = myHost.getXForTime(fromX);
			// Centres the live icon on the "now" x, nudged left by 2 density units.
			liveIcon.setX(liveIconX - scale * 2 - liveIcon.getWidth() / 2);
			liveIcon.setY(0);
		}

		ForecastWeather forecast = this.myHost.getLocation().weather.forecast;
		List<WeatherInterval> intervals = forecast.getForecastIntervals();
		int pointIndex = 0;
		if (hasToday) {
			long fromTime = TimeUtil.getGmtNow() + 1800 * 1000;
			pointIndex = forecast.findForecastPointIndexForGmt(fromTime);
		}
		else {
			pointIndex = forecast.findForecastPointIndexForGmt(TimeUtil.localToGmt(dayStartLocal, tz));
		}

		int endPointIndex = forecast.findForecastPointIndexForGmt(TimeUtil.localToGmt(nextDayStart, tz));
		// If only one end of the day is found in the forecast, the range is widened to the
		// forecast's first or last interval; if the start is still missing, there is nothing to
		// draw.
		if (pointIndex == -1 && endPointIndex != -1) {
			pointIndex = 0;
		}
		else if (pointIndex != -1 && endPointIndex == -1) {
			endPointIndex = intervals.size() - 1;
		}

		if (pointIndex == -1) return;

		float xTomorrow = Float.NaN;
		if (hasToday) xTomorrow = myHost.getXForTime(fromX + 1800 * 1000);

		float MIN_ICON_DIST = 0 * scale;
		WeatherIconControl lastAddedIcon = null;
		WeatherIconControl prevAddedIcon = null;
		boolean appended = false;
		for (int index = pointIndex; index <= endPointIndex; index ++) {
			WeatherInterval interval = intervals.get(index);
			// Intervals reaching past midnight are clamped to the last second of today, so their
			// icons stay inside today's part of the bar.
			long startTime = interval.getStart() + (long)(tz * 3600000);
			if (hasToday && startTime >= dayEnd) {
				startTime = todayEndX;
			}
			float x = myHost.getXForTime(startTime);

			long endTime = interval.getEnd() + (long)(tz * 3600000);
			if (hasToday && endTime >= dayEnd) endTime = todayEndX;
			float endX = myHost.getXForTime(endTime);

			if (x < myHost.sideMargin) x = myHost.sideMargin;

			boolean isNight = myHost.getLocation().isNightAtGmt(interval.getStart());
			WeatherIcon importance = WeatherIcon.INSTANCE;

			WeatherIconControl icon = requestForecastIcon();
			icon.selectWeather(interval.getWeather(), isNight);

			boolean isSameIcon = prevAddedIcon != null && icon.frameIndex == prevAddedIcon.frameIndex;

			// A forecast icon that would sit under the live icon is hidden if it shows the same
			// frame. Otherwise it is moved to the "now + 30 min" x, and the live icon is pushed
			// left out of its way when the icon's importance index is not 0. With importance index
			// 0, the icon is instead placed just right of the live icon.
			if (hasToday && !Float.isNaN(liveIconX)) {
				float w = (liveIcon.getX() + liveIcon.getWidth()) + icon.getWidth() / 2;
				if (x < w) {
					if (liveIcon.frameIndex == icon.frameIndex) {
						icon.setVisible(false);
					}
					else {
						x = myHost.getXForTime(fromX + (1800 * 1000));
						int importanceIndex = WeatherIcon.INSTANCE.getImportanceIndex(icon.frameIndex);
						if (importanceIndex != 0) {
							float d = x - icon.getWidth() / 2 + 4 * scale;
							if (liveIcon.getX() + liveIcon.getWidth() > d) {
								liveIcon.setX(d - liveIcon.getWidth());
							}
						}
						else {
							x = w;
						}
					}
				}
			}
			// Hides an icon whose right edge would run past the end of today plus the side margin.
			if (icon.getWidth() + x > x1 + myHost.sideMargin) icon.setVisible(false);

			icon.setX((int)(x - icon.getWidth() / 2));
			icon.setY((int)(2 * scale));

			// Checks collisions against the last placed icon, or the one before it when the last
			// was merged away. Because MIN_ICON_DIST is 0, d is simply the pixel overlap, e.g.
			// comp ending at 130 and icon starting at 120 gives d = 10.
			WeatherIconControl compIcon = lastAddedIcon == null ? prevAddedIcon : lastAddedIcon;
			float d = compIcon == null ? 0 : compIcon.getX() + compIcon.getWidth() - MIN_ICON_DIST - (icon.getX() + 0);
			if (d > 0 && !myDebugShowAllIcons) {
				int iconImportance = importance.getImportanceIndex(icon.frameIndex);
				int compIconImportance = importance.getImportanceIndex(compIcon.frameIndex);
				// The more important icon wins, so a less important earlier icon is hidden.
				if (compIconImportance < iconImportance) {
					compIcon.setVisible(false);
					appended = false;
				}
				else {
					float half = (icon.getWidth() - MIN_ICON_DIST) / 2;

					// The comp icon is not less important here, so this branch means equal
					// importance with more than half the icon overlapped after an earlier append.
					if (d > half && appended && compIconImportance <= iconImportance) {
						if (isSameIcon) {
							// hide second icon
							icon.setVisible(false);
							if (lastAddedIcon != null) {
								icon = lastAddedIcon;
								lastAddedIcon = null;
							}
							else {
								icon = null;
								appended = false;
							}
						}
						else {

							if (lastAddedIcon != null) {
								lastAddedIcon.setVisible(false);
								if (icon.getX() + 0 < compIcon.getX() + 0) {
									icon.setX(compIcon.getX() - 0);
									appended = true;
								}
								else {
									appended = false;
								}

							}
							else {
								appended = false;
							}

						}
					}
					else {
						// Small overlap: the icon is shifted to sit right after the comp icon, and
						// the append is remembered for the next step.
						icon.setX(compIcon.getX() + compIcon.getWidth() - 0);
						appended = true;
					}
				}

			}
			else {
				appended = false;
			}

			// Once the previous icon is settled, the gap before it is filled with extra icons.
			if (lastAddedIcon != null && lastAddedIcon.isVisible()) {
				fillForecastIcons(prevAddedIcon, lastAddedIcon.getX() + 0);
				prevAddedIcon = lastAddedIcon;
			}

			// Two neighbours with the same frame are merged into the earlier one, which keeps the
			// higher of the two precipitation chances when both are known.
			if (prevAddedIcon != null && icon != null && icon.isVisible() && prevAddedIcon.frameIndex == icon.frameIndex && !myDebugShowAllIcons) {
				float a1 = prevAddedIcon.getPrecipitationChance();
				float a2 = icon.getPrecipitationChance();
				boolean hasData = !Float.isNaN(a2) && !Float.isNaN(a1);
				if (hasData && a2 > a1) prevAddedIcon.setPrecipitationChance(a2);

				icon.setVisible(false);
				lastAddedIcon = null;
				appended = false;
			}
			else {
				lastAddedIcon = icon;
			}

			// On the last interval, the trailing space up to endX is filled as well; isEnd drops
			// the margin after the final filler.
			if (index == endPointIndex) {
				if (prevAddedIcon != null) {
					if (lastAddedIcon != null && lastAddedIcon.isVisible()) {
						fillForecastIcons(prevAddedIcon, lastAddedIcon.getX() + 0);
						fillForecastIcons(lastAddedIcon, endX, true);
					}
					else {
						fillForecastIcons(prevAddedIcon, endX, true);
					}
				}
			}
		}

		if (BuildConfig.DEBUG) Logger.info("WeatherLayer.doLayout() ms=" + (System.currentTimeMillis() - millis));
	}

	/**
	 * Reuses the child for the current slot or creates it with the small texture. Each call
	 * advances the slot and makes the icon visible at 0.9 alpha.
	 */
	private WeatherIconControl requestForecastIcon() {
		String defaultName = "icon_" + myIconIndex;
		myIconIndex ++;
		WeatherIconControl icon = (WeatherIconControl)this.getChildByNameOrNull(defaultName);
		if (icon == null) {
			icon = new WeatherIconControl(mySmallWeatherIconMc.getFrame());
			icon.name = defaultName;
			this.addChild(icon);
		}
		icon.setVisible(true);
		icon.setAlpha(0.9f);
		return icon;
	}

	/**
	 * There is a single live icon child, made once with the large texture and reused.
	 */
	private WeatherIconControl requestLiveIcon() {
		String defaultName = "icon_live";
		WeatherIconControl icon = (WeatherIconControl)this.getChildByNameOrNull(defaultName);
		if (icon == null) {
			icon = new WeatherIconControl(myLargeWeatherIconMc.getFrame());
			icon.name = defaultName;
			this.addChild(icon);
		}
		icon.setAlpha(1);
		return icon;
	}

	@Override
	protected void doDispose() {
		mySmallWeatherIconMc.dispose();
		mySmallWeatherIconMc = null;
		myLargeWeatherIconMc.dispose();
		myLargeWeatherIconMc = null;
	}

	@Override
	protected void doLayout() {
		Moment moment = myHost.getMoment();
		boolean isLive = moment.isLive();
		myIsLiveInvalid = false;
		float scale = getStage().getUiManager().getDensity();
		long dayStart = moment.getMillis();

		int childCount = this.getChildren().size();
		for (int i = 0; i < childCount; i++) {
			WeatherIconControl child = (WeatherIconControl)this.getChildren().get(i);
			child.setVisible(false);
		}
		this.setHeight(scale * 25);

		myIconIndex = 0;
		long from = isLive ? TimeUtil.getLocalNow(moment.getTimeZone()) : dayStart;
		long till;

		till = dayStart + 86400 * 1000;
		layoutDay(from, till);

		// Tomorrow is drawn from the next day's start up to the time at the layer's right edge.
		if (myHost.isTomorrowVisible() && isLive) {
			till = myHost.getTimeForX(this.getWidth());
			layoutDay(dayStart + 86400 * 1000, till);
		}

		boolean rtl = RtlConfig.isRtl;
		// rtl
		int size = this.getChildren().size();
		// In RTL, each visible icon is mirrored, e.g. width 300, x 10 and icon width 24 give x
		// 266.
		for (int i = 0; i < size; i++) {
			WeatherIconControl child = (WeatherIconControl)this.getChildren().get(i);
			if (!child.isVisible()) continue;
			if (rtl) {
				float k = getWidth() - child.getX() - child.getWidth();
				child.setX(k);
			}
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		myHost.getLocation().onChange.addEventListener(onLocationChange);
		myLiveMomentModel = new MomentModel(myHost.getLocation(), "WeatherLayer");
		myLiveMomentModel.weather.onChange.addEventListener(onMomentWeatherChange);
		myLiveMomentModel.setEnabled(true);
		invalidateAll();
	}

	@Override
	protected void doStageRemoved() {
		myHost.getLocation().onChange.removeEventListener(onLocationChange);
		myLiveMomentModel.weather.onChange.removeEventListener(onMomentWeatherChange);
		myLiveMomentModel.dispose();
		myLiveMomentModel = null;
		super.doStageRemoved();
	}

	public void invalidateLive() {
		myIsLiveInvalid = true;
		invalidate();
	}

	public boolean isDebugShowAllIcons() {
		return myDebugShowAllIcons;
	}

	/**
	 * Skips the relayout when the value is unchanged.
	 */
	public void setDebugShowAllIcons(boolean value) {
		if (myDebugShowAllIcons == value) return;
		myDebugShowAllIcons = value;
		invalidate();
	}

	/**
	 * Spreads up to 4 extra icons between lastIcon and endX. Each one shows the forecast interval
	 * found at its own x, and slots with no interval there are skipped.
	 */
	private void fillForecastIcons(WeatherIconControl lastIcon, float endX, boolean isEnd) {
		if (lastIcon == null) return;
		if (Float.isNaN(endX)) {
			Logger.warn("endX is Float.NaN");
			return;
		}
		float scale = getStage().getUiManager().getDensity();
		float dtz = myHost.getMoment().getTimeZone();
		// Icons are w wide, with w being 4 units narrower than lastIcon, and each needs 2.5·w of
		// space. Example with scale 1, lastIcon x 100 and width 24, endX 250: x = 122, w = 20,
		// span 128, count 2, leftover 88. That gives a margin of 29.33 and icons at 151.33 and
		// 200.67; with isEnd the margin is 44 and the icons sit at 166 and 230.
		float x = lastIcon.getX() + lastIcon.getWidth() - 2 * scale;
		float width = endX - x;
		float w = lastIcon.getWidth() - 2 * scale * 2;
		float computedWidth = 1.5f * w + w;
		// A span that is negative or under 2.5·w gives a count of 0 or less, so the loop draws
		// nothing.
		int count = (int)Math.floor(width / computedWidth);
		if (count > 4) count = 4;
		width -= w * count;
		float margin = (width) / (count + 1);
		if (isEnd) margin = width / (count);
		x += margin;

		ForecastWeather f = this.myHost.getLocation().weather.forecast;

		for (int i = 0; i < count; i ++) {

			float currentX = i * (w + margin) + x;
			long time = myHost.getTimeForX(currentX);
			// The bar's x maps to local time, so the zone offset is subtracted to get GMT for the
			// forecast lookup.
			if (dtz != 0) {
				time -= (long)(3600000 * dtz);
			}
			WeatherInterval interval = f.findForecastIntervalForGmt(time);
			if (interval == null) continue;

			boolean isNight = myHost.getLocation().isNightAtGmt(time);
			WeatherIconControl icon = this.requestForecastIcon();
			icon.selectWeather(interval.getWeather(), isNight);

			icon.setX(currentX);
			icon.setY((lastIcon.getY()));
		}

	}


}
