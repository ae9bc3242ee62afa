/*
 * Plays town-clock chimes through a SoundPool, driven by a one-second DelayedTimer. The timer runs
 * only while the moment is live and playback is on. On each tick, the moment time is turned into
 * whole minutes. When exactly one minute has passed, the hour is struck through a ChimesScript,
 * and the half and quarter hours play single sounds. validateLiveMode runs again on every moment
 * change and on every setPlay change, switching the timer and its tick listener together.
 */
package yo.lib.sound.town;

import a6.SoundPool;

import g7.SoundEnvironment;

import bd.LandscapeContext;

import time.TimeUtil;
import time.DelayedTimer;
import time.Ticker;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.time.Moment;

public class TownClockSoundController {
	private Moment myMoment;
	private SoundPool myPool;

	private EventDispatcher<Event> onMomentChange = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event event) {
			validateLiveMode();
		}
	};
	
	private ChimesScript myChimesScript;

	private boolean myIsPlay;

	public float volumeFactor;

	private EventDispatcher<Event> liveTick = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event event) {
			reflectLiveTime();
		}
	};

	/**
	 * A value of -1 means no minute has been seen yet, so the first tick only records the minute
	 * and does not chime.
	 */
	private long myLastMinuteCount;

	private DelayedTimer myLiveTimer;

	private Ticker myTicker; 
	
	public TownClockSoundController(SoundEnvironment soundEnvironment, LandscapeContext context) {
		volumeFactor = 1;
		myLastMinuteCount = -1;
		myIsPlay = false;
		myMoment = context.moment;
		myTicker = context.ticker;
		
		// Subscribed here for the object's whole life; dispose removes it.
		myMoment.onChange.add(onMomentChange);

		myLiveTimer = new DelayedTimer(1000);

		myPool = new SoundPool(soundEnvironment);

		validateLiveMode();
	}
	
	private void playHalfHour() {
		startSound("chimes_half_hour");
	}

	private void playQuaterHour() {
		startSound("chimes_quarter_hour");
	}
	
	private void reflectLiveTime() {
		long minutes = TimeUtil.toMinutes(myMoment.getTime());
		if (myLastMinuteCount != minutes) {
			// Chime only when exactly one minute has passed since the last tick.
			if ((myLastMinuteCount != -1) && (minutes-myLastMinuteCount == 1)) {
				// Example: minutes = 780 gives min = 0 and hour = 13, so playHour(13) strikes
				// once. Minutes = 810 gives min = 30, which plays the half-hour chime.
				int min = (int) (minutes % 60);
				int hour = (int)(((float)minutes / 60) % 24);
				if (min % 60 == 0) {
					playHour(hour);	
				}
				else if (min == 30) playHalfHour();
				else if (min == 15 || min == 45) playQuaterHour();
			}
			// Updated even after a jump of more than one minute, so the next tick compares against
			// the new time and does not chime late.
			myLastMinuteCount = minutes;
		}
	}
	
	private void validateLiveMode() {
		boolean setLive = myMoment.isLive() && myIsPlay;
		// Returns early when the timer is already in the wanted state, so liveTick is never added
		// twice.
		if (myLiveTimer.isRunning() == setLive) return;
		myLiveTimer.setEnabled(setLive);
		if (setLive) {
			myLiveTimer.events.add(liveTick);
			// Syncs myLastMinuteCount right away when live mode starts.
			reflectLiveTime();
		}
		else {
			myLiveTimer.events.remove(liveTick);
		}
	}

	public void dispose() {
		if (myChimesScript != null) {
			myChimesScript.cancel();
			myChimesScript = null;
		}
		myPool.dispose();
		myPool = null;
		
		// liveTick was added only while the timer was enabled, so it is removed only in that case.
		if (myLiveTimer.isRunning()) {
			myLiveTimer.events.remove(liveTick);
		}
		myLiveTimer = null;
		
		myMoment.onChange.remove(onMomentChange);
		myMoment = null;
	}
	
	public Ticker getTicker() {
		return myTicker;
	}
	
	public void playCuckoo() {
		startSound("cuckoo_chime_1", 1);
	}
	/**
	 * Any running script is cancelled, so at most one chime sequence plays. Strikes follow a
	 * 12-hour dial: hours 0 and 12 give 12 strikes, and hour 20 gives 8. Only hours 12 and 20 add
	 * the melody, with melodyMs set to 2000.
	 */
	public void playHour(int hour) {
		if (myChimesScript != null) {
			myChimesScript.cancel();
		}

		myChimesScript = new ChimesScript(this);

		int count = hour % 12;
		if (count == 0) {
			count = 12;
		}
		ChimesScript chimesScript = myChimesScript;
		chimesScript.strikeCount = count;		
		chimesScript.melodyName = null;
		if (hour == 12 || hour == 20) {
			chimesScript.melodyName = "chimes_melody";
			chimesScript.melodyMs = 2000;
		}
		myChimesScript.start();

		// The new script picks up the current play state, so a chime started while paused stays
		// silent.
		myChimesScript.setPlay(myIsPlay);
	}

	public void setPlay(boolean isPlay) {
		// Repeated calls with the same value do nothing.
		if (myIsPlay == isPlay) return;
		myIsPlay = isPlay;
		validateLiveMode();
		myPool.setPlay(myIsPlay);
		if (myChimesScript != null) {
			myChimesScript.setPlay(myIsPlay);
		}
	}
	
	public void startSound(String name) {
		startSound(name, 1);
	}


	public void startSound(String name, float volume) {
		// Example: volume 1 with volumeFactor 1 plays at 0.5. The key gets the "yolib/" prefix
		// before it goes to the pool.
		volume = volume * 0.5f * volumeFactor;
		String key = "yolib/" + name;
		myPool.play(key, volume, 0, 0);
	}
}
