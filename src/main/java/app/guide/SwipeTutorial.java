/*
 * Drives the first-run time-swipe tutorial as a location guide. doStart either starts right away
 * or, when the guide is not active, arms a 5-second DelayedTimer whose tick calls startTutorial.
 * Pause stops that timer, and resume restarts it until the tutorial has started. startTutorial
 * hands showSwipeHint to the app's thread controller, which subscribes to the time-swipe
 * controller's finishedSignal and runs it. A completed run is saved as tutorial-complete on the
 * worker thread, and an options-change listener finishes the guide once that flag is set and
 * canStart holds.
 */
package app.guide;

import platform.Logger;
import platform.Platform;

import common.Analytics;
import core.DebugLog;

import app.core2.App;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;

import settings.Prefs;

import time.DelayedTimer;

import yo.lib.mp.model.repository.Options;

public class SwipeTutorial extends LocationGuide {
  public boolean shouldStartOnInit;
  private EventDispatcher<Event> onOptionsChanged = this::onTimerFinished;
  private final EventDispatcher<Event> onDelayElapsedListener = this::onDelayElapsed;
  private EventDispatcher<Event> onAfterShowListener = this::onTimeSwipeTutorialFinish;
  /**
   * Only one instance may exist at a time. The constructor throws while this is set, and doDispose
   * clears it.
   */
  private static SwipeTutorial instance;
  private boolean started;
  /**
   * Holds the stack captured at the first dispose, so a second dispose can report where the first
   * came from.
   */
  private Exception disposedAt;
  private DelayedTimer delayTimer;

  private void onTimeSwipeTutorialFinish(Event e) {
    TutorialTimeSwipeController controller = getApp().getController().getTimeSwipeController();
    // finishedSignal fires at every end of a run, so the listener leaves with it.
    controller.finishedSignal.remove(onAfterShowListener);
    Logger.log("onTimeSwipeTutorialFinish(), complete=" + controller.isFinished());
    if (!controller.isFinished()) {
      return;
    }
    // The preference write and the options apply run on the worker thread. The null return fills
    // the task's result.
    Platform.getInstance().getWorkerThread().execute(() -> {
      Prefs.setTutorialComplete(true);
      Options.getWrite().apply();
      return null;
    });
  }

  public SwipeTutorial(GuideController guideController) {
    super(guideController);
    this.shouldStartOnInit = false;
    delayTimer = new DelayedTimer(5000L, 1);
    delayTimer.onTick.add(onDelayElapsedListener);
    if (instance != null) {
      throw new IllegalStateException("ourInstance is not null, log...\n" + Logger.logText);
    }
    instance = this;
  }

  private void startTutorial() {
    this.started = true;
    App myApp = getApp();
    // The tutorial resources must be loaded before the hint runs.
    if (myApp.getTutorialResult() == null) {
      throw new RuntimeException("myApp.tutorialAtlasTask is null");
    }
    myApp.getThreadController().execute(this::showSwipeHint);
  }

  private kotlin.Unit showSwipeHint() {
    // The guide may have been stopped while this call waited on the thread controller.
    if (isStopped()) {
      return null;
    }
    TutorialTimeSwipeController controller = getApp().getController().getTimeSwipeController();
    controller.finishedSignal.add(this.onAfterShowListener);
    controller.start2();
    return null;
  }

  private void onDelayElapsed(Event e) {
    startTutorial();
  }

  private void onTimerFinished(Event e) {
    if (Prefs.isTutorialComplete() && canStart) {
      this.finish();
    }
  }

  @Override
  protected void doDispose() {
    // This is cleared before the double-dispose check, so a new instance can still be built even
    // if the check throws.
    instance = null;
    if (disposedAt != null) {
      throw new RuntimeException("second dispose\nlastDisposeException...\n" + DebugLog.getStackTrace(disposedAt));
    }
    delayTimer.stop();
    delayTimer.onTick.removeListener(onDelayElapsedListener);
    delayTimer = null;
    disposedAt = new Exception();
  }

  @Override
  protected void doFinish() {
    Analytics.logEvent("tutorial_complete", null);
    Options.getRead().onChange.remove(onOptionsChanged);
    delayTimer.stop();
  }

  @Override
  protected void doPause() {
    delayTimer.stop();
  }

  @Override
  protected void doResume() {
    // Once the tutorial has begun, resuming must not rearm the delay, which would start it a
    // second time.
    if (started) {
      return;
    }
    delayTimer.reset();
    delayTimer.start();
  }

  @Override
  protected void doStart() {
    Analytics.logEvent("tutorial_begin", null);
    Options.getRead().onChange.add(onOptionsChanged);

    if (shouldStartOnInit) {
      startTutorial();
      return;
    }

    if (!this.active) {
      delayTimer.start();
    }
  }
}
