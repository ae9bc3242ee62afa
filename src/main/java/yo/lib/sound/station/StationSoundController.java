/*
 * Builds one SoundContext with its own SoundClock over the landscape stage and shares it among the
 * ambient, wind, bird and cricket controllers. The constructor only wires these objects together.
 * start subscribes to the context's change signal and refreshes at once. After that, a refresh
 * happens on a reset or silent change, or when an astro moment delta moves the sun elevation.
 * dispose unsubscribes, then disposes and nulls each controller and the sound context, so the
 * object is not reusable afterwards.
 */
package yo.lib.sound.station;

import bd.LandscapeContextDelta;
import bd.LandscapeContext;

import i7.SoundClock;

import ad.WindProvider;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.DataEvent;

import yo.lib.mp.gl.sound.SoundContext;
import yo.lib.mp.gl.sound.WindSoundController;
import yo.lib.mp.model.location.moment.MomentModelDelta;

public class StationSoundController {
	private LandscapeContext context;
	private StationAmbientSoundController myAmbientController;
	private WindSoundController myWindController;
	private SoundContext mySoundContext;
	/**
	 * Last sun elevation the sounds were refreshed for. The constructor sets it to NaN, and NaN
	 * never equals any value, so the first astro delta always refreshes.
	 */
	private double myCurrentSunElevation;

	private EventDispatcher<Event> onLandscapeContextChange = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event event) {
			LandscapeContextDelta change = (LandscapeContextDelta)((DataEvent)event).data;
			// A reset or silent change always refreshes; otherwise only a sun elevation change does.
			if (change.reset || change.silent) {
				// Records the current elevation so that later astro deltas are compared against
				// the state just reflected.
				myCurrentSunElevation = context.model.astro.sunMoonState.sun.elevation;
				reflectModel();
				return;
			}
			MomentModelDelta delta = change.moment;
			if (delta != null) {
				if (delta.astro) {
					double sunElevation = context.model.astro.sunMoonState.sun.elevation;
					// Exact comparison: an astro delta that leaves the elevation unchanged, for
					// example when only the moon moved, causes no refresh.
					if (myCurrentSunElevation != sunElevation) {
						myCurrentSunElevation = sunElevation;
						reflectModel();
					}
				}
			}
		}
	};
	private yo.lib.mp.gl.sound.BirdMultiSoundController myBirdMultiController;
	private yo.lib.mp.gl.sound.CricketSoundController myCricketController;


	public StationSoundController (LandscapeContext c, WindProvider wp) {
        // NaN marks "nothing reflected yet".
        myCurrentSunElevation = Double.NaN;
        context = c;
        mySoundContext = new SoundContext(context.stage, context);

        mySoundContext.clock = new SoundClock();
        
        myAmbientController = new StationAmbientSoundController(mySoundContext);
        myWindController = new WindSoundController(mySoundContext, wp);
        
		myBirdMultiController = new yo.lib.mp.gl.sound.BirdMultiSoundController(mySoundContext);
		myCricketController = new yo.lib.mp.gl.sound.CricketSoundController(mySoundContext);
    }
	
	/**
	 * Updates the shared sound context before the wind, bird and cricket controllers that were
	 * built on it. The ambient controller is not updated here.
	 */
	private void reflectModel() {
		mySoundContext.update();
		myWindController.update();
		myBirdMultiController.update();
		myCricketController.update();
	}
	
	public void dispose() {
		// The listener is removed first, so no change event can reach reflectModel while the
		// controllers are being nulled.
		context.changeSignal.remove(onLandscapeContextChange);
		
		myAmbientController.dispose();
		myAmbientController = null;

		myWindController.dispose();
		myWindController = null;

		myBirdMultiController.dispose();
		myBirdMultiController = null;

		myCricketController.dispose();
		myCricketController = null;

		mySoundContext.dispose();
		mySoundContext = null;
	}
	
	public void setPlay(boolean isPlay) {
		mySoundContext.setPlay(isPlay);
	}

    public void start() {
        // Subscribes to the change signal, then reflects the current model immediately rather than
        // waiting for the first change.
        context.changeSignal.add(onLandscapeContextChange);
        reflectModel();
    }
}
