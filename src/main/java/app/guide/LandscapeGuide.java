/*
 * Runs the HUD swipe tutorial as a guide. onLaunch posts startWhenReady through the app thread
 * controller, which sets the chosen mode on the tutorial host and registers shownListener before
 * starting it. The listener removes itself and posts a dismiss to the main thread. onFinish
 * finishes and drops the tutorial host.
 */
package app.guide;

import platform.Logger;
import platform.Platform;

import rs.lib.mp.event.EventDispatcher;

import app.core2.App;

public class LandscapeGuide extends TimedPromo {
  private TutorialHudSwipeController tutorialHost;
  /**
   * Read only in startWhenReady, so setMode must come before launch.
   */
  private int mode = TutorialHudSwipeController.MODE_DEFAULT;
  private static LandscapeGuide instance;
  private EventDispatcher shownListener = new EventDispatcher() {

    // Skips the dismiss if the guide was disposed or already finished.
    private kotlin.Unit runCheck() {
      if (disposed) return null;
      if (isFinished()) return null;
      dismiss();
      return null;
    }

    @Override
    public void onEvent(Object e) {
      LandscapeGuide.this.tutorialHost.pendingCallbacks.remove(this);
      Platform.getInstance().getMainThread().post(() -> runCheck());
    }
  };

  public LandscapeGuide(GuideController guideController) {
    super(guideController);
    if (instance != null) {
      Logger.warn("ourInstance is not null");
    }
    instance = this;
  }

  private void startWhenReady(App app) {
    if (isFinished()) return;
    this.tutorialHost = app.getController().getTutorialHost();
    tutorialHost.setInitialMode(mode);
    tutorialHost.pendingCallbacks.add(shownListener);
    tutorialHost.start();
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  @Override
  protected void onFinish() {
    super.onFinish();
    // tutorialHost is still null if the guide finished before startWhenReady ran.
    getApp().getThreadController().execute(new kotlin.jvm.functions.Function0<kotlin.Unit>() {
      @Override public kotlin.Unit invoke() {
        if (tutorialHost != null) {
          tutorialHost.finish();
          tutorialHost = null;
        }
        return null;
      }
    });
    instance = null;
  }

  @Override
  protected void onLaunch() {
    App app = this.getApp();
    app.getThreadController().post(() -> startWhenReady(app));
  }
}
