/*
 * Runs the HUD swipe tutorial, in which an animated finger sprite, a hint label and a delayed
 * close button on the HUD screen teach the user to collapse and expand the weather panel. start
 * wires listeners to the swipeable panel, the temperature indicator, the HUD layout and the
 * landscape ticker. It picks the first state from whether the panel is open and from the mode. The
 * swipe-end listener moves between expanded and collapsed; once the user returns to the starting
 * state, or expands in swipe-down mode, dispose detaches everything and dispatches
 * pendingCallbacks. Each tick advances the close-button countdown and either the finger animation
 * or the folder-alpha pulse.
 */
package app.guide;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import device.DeviceFlags;
import platform.Logger;
import platform.Platform;

import ui.InspectorFolderController;

import common.Analytics;
import m6.ErrorReporter;

import app.landscape.HudScreen;
import app.landscape.SwipeablePanel;

import locale.RtlConfig;

import app.core2.App;

import rs.lib.gl.ui.GlButton;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.gl.ui.Control;
import rs.lib.mp.gl.ui.UiManager;
import rs.lib.mp.pixi.DisplayUtil;
import rs.lib.mp.pixi.Point;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.Stage;

import rs.lib.mp.pixi.TextureAtlas;
import ui.ViewController;

import settings.Prefs;

import signal.Signal;

import time.Ticker;

import yo.lib.gl.ui.TemperatureIndicator;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.gl.ui.inspector.InspectorFolder;
import yo.lib.gl.ui.timeBar.TimeBar;

public class TutorialHudSwipeController {
  /**
   * STATE_INITIAL exists only before start. start sets state and previousState to expanded or
   * collapsed, and previousState keeps that starting state from then on.
   */
  private static int STATE_INITIAL = 0;
  private static int STATE_EXPANDED = 1;
  private static int STATE_COLLAPSED = 2;

  /**
   * Swipe-down mode starts collapsed and counts a single expand as done. start reads the mode, so
   * set it through setInitialMode beforehand.
   */
  public static int MODE_SWIPE_DOWN = 1;

  public static int MODE_DEFAULT = 0;

  /**
   * Time before the close button appears, counted down by the tick listener through
   * hideCountdownMs.
   */
  private static long SHOW_DELAY_MS = 2000;
  private App app;
  private InspectorFolder inspectorFolder;
  private Inspector inspector;
  private TimeBar timeBar;
  private TemperatureIndicator temperatureIndicator;
  private SwipeablePanel swipeController;
  private Sprite finger;
  private GlButton hintLabel;
  private float startY;
  private float targetY;
  private float baseScale;
  private float lastX;
  private long lastChangeTime;
  private GlButton closeButton;
  private int state;
  private int previousState;
  private boolean disposed;
  /**
   * A value of -1 means no countdown is running. A positive value is the milliseconds left before
   * the close button shows.
   */
  private long hideCountdownMs;
  private Ticker ticker;
  private Interpolator interpolator;
  private boolean started;
  private int mode;
  private EventDispatcher<Event> afterLayoutListener = this::onLayoutChanged;

  /**
   * Fires when a swipe starts. It clears the indicator's pressed look and hides the finger while
   * the drag lasts.
   */
  private EventDispatcher pressedListener = new EventDispatcher<Event>() {
    @Override
    public void onEvent(Event event) {
      temperatureIndicator.setPressed(false);
      updateFingerVisibility();
    }
  };

  private EventDispatcher swipeListener = new EventDispatcher<Event>() {
    @Override
    public void onEvent(Event event) {
      updateFingerVisibility();
      // The panel was expanded and is now closed. If the tutorial began collapsed, the round trip
      // is done. Otherwise the state switches to collapsed and the tap hint shows at the collapsed
      // finger scale.
      if (state == STATE_EXPANDED) {
        if (!swipeController.isOpen()) {
          if (previousState == STATE_COLLAPSED) {
            onSwipeDone();
            return;
          }
          state = STATE_COLLAPSED;
          float scale = app.getView().getStage().getUiManager().getScale();
          finger.setScaleX(baseScale * scale);
          finger.setScaleY(baseScale * scale);
          updateHint();
        }
      } else if (state == STATE_COLLAPSED) {
        // The panel was collapsed and is now open. The expansion is saved on the worker thread. A
        // tutorial that began expanded, or one in swipe-down mode, is then done; otherwise it
        // switches to expanded and may start the close-button countdown.
        if (swipeController.isOpen()) {
          // user has expanded
          Platform
            .getInstance()
            .getWorkerThread()
            .post(new kotlin.jvm.functions.Function0<kotlin.Unit>() {
              @Override
              public kotlin.Unit invoke() {
                Prefs.setHudExpanded(true);
                return null;
              }
            });

          if (previousState == STATE_EXPANDED || mode == MODE_SWIPE_DOWN) {
            onSwipeDone();
            return;
          }

          state = STATE_EXPANDED;
          inspectorFolder.setAlpha(1);
          if (!closeButton.isVisible()) {
            hideCountdownMs = SHOW_DELAY_MS;
          }
          updateFingerVisibility();
          updateFingerAnimation();
          updateHint();
        }
      }
      updatePosition();
    }
  };

  private EventDispatcher closeListener = new EventDispatcher() {
    @Override
    public void onEvent(Object event) {
      if (state == STATE_EXPANDED) {
        // A zero swipe range clears the demo offset that the finger animation applied to the
        // panel.
        swipeController.getSwipeController().setSwipeRange(0);
      }
      Platform
        .getInstance()
        .getWorkerThread()
        .post(new kotlin.jvm.functions.Function0<kotlin.Unit>() {
          @Override
          public kotlin.Unit invoke() {
            Prefs.setHudTutorialClosed(true);
            return null;
          }
        });
      // Closing by the button disposes directly, while finish guards the same call with the
      // disposed flag.
      dispose();
    }
  };

  private EventDispatcher<Event> tickListener = new EventDispatcher<Event>() {
    @Override
    public void onEvent(Event event) {
      long timeDelta = ticker.deltaMs;
      // For example, 2000 ms with 16 ms ticks reaches 0 after 125 ticks and goes negative on the
      // 126th. The countdown then resets to -1 and shows the button only if the panel is still
      // expanded.
      if (hideCountdownMs != -1) {
        hideCountdownMs -= timeDelta;
        if (hideCountdownMs < 0) {
          hideCountdownMs = -1;
          if (state == STATE_EXPANDED) {
            closeButton.setVisible(true);
          }
        }
      }
      if (state == STATE_EXPANDED) {
        updateFingerAnimation();
      } else if (state == STATE_COLLAPSED && finger.isVisible()) {
        long time = System.currentTimeMillis();
        // The folder alpha pulses once a second. For the fraction f of the current second it is
        // abs(f − 0.5)·1.6 + 0.2, which runs from 0.2 at mid-second up to 1 at either end.
        float v = (Math.abs((float) (time % 1000) / 1000 - .5f)) * .8f * 2 + .2f;
        inspectorFolder.setAlpha(v);
      }
    }
  };
  /**
   * Dispatched with null at the end of every dispose, so owners learn that the tutorial has ended.
   */
  public Signal pendingCallbacks = new Signal<>();

  public TutorialHudSwipeController(App app) {
    this.state = this.previousState = STATE_INITIAL;
    this.mode = MODE_DEFAULT;
    this.disposed = false;
    this.hideCountdownMs = -1;
    // The constructor attaches nothing; all the wiring happens in start.
    this.ticker = null;
    this.interpolator = new AccelerateInterpolator();
    this.app = app;
  }

  private void onSwipeDone() {
    Analytics.logEvent("tut_hud_swipe_done", null);
    dispose();
  }

  private void dispose() {
    disposed = true;
    started = false;
    // ticker is set near the end of start, after every listener and child below has been added. A
    // non-null ticker therefore means all of them are present and can be removed.
    if (this.ticker != null) {
      ticker.onTick.removeListener(tickListener);
      swipeController.swipeStartSignal.remove(pressedListener);
      swipeController.swipeEndSignal.remove(swipeListener);
      swipeController = null;
      inspectorFolder.setAlpha(1);
      temperatureIndicator.onAction.remove(inspectorActionListener);
      app.getView().getHud().getOnAfterLayout().removeListener(afterLayoutListener);
      if (this.finger != null) {
        this.finger.parent.removeChild(finger);
        finger = null;
      }
      if (hintLabel != null) {
        hintLabel.parent.removeChild(hintLabel);
        hintLabel = null;
      }
      if (closeButton != null) {
        closeButton.onAction.removeListener(closeListener);
        closeButton.parent.removeChild(closeButton);
        closeButton = null;
      }
    }
    // This runs even if start never ran, so the callbacks fire on any dispose.
    pendingCallbacks.dispatch(null);
  }

  private void onLayoutChanged(Event event) {
    updatePosition();
  }

  /**
   * Recomputes the placement of the finger, hint and close button after layout changes and after
   * each swipe end. It does nothing once disposed.
   */
  private void updatePosition() {
    if (disposed) {
      return;
    }
    ViewController holder = this.app.getView();
    HudScreen view = holder.getHud();
    Stage stage = holder.getStage();
    float scale = stage.getUiManager().getScale();
    boolean portrait = stage.getWidth() < stage.getHeight();
    if (this.state == STATE_EXPANDED) {
      Point p = new Point();
      // The finger aims at the centre of the open inspector, or else of the visible time bar, or
      // else of the temperature indicator. That point is then converted to the finger parent's
      // local coordinates.
      if (inspectorFolder.isOpen()) {
        p.x = inspector.getX() + inspector.getWidth() / 2;
        p.y = inspector.getY() + inspector.getHeight() / 2;
        inspector.parent.localToGlobal(p, p);
      } else if (timeBar.isVisible()) {
        p.x = timeBar.getX() + timeBar.getWidth() / 2;
        p.y = timeBar.getY() + timeBar.getHeight() / 2;
        timeBar.parent.localToGlobal(p, p);
      } else {
        p.x = temperatureIndicator.getX() + temperatureIndicator.getWidth() / 2;
        p.y = temperatureIndicator.getY() + temperatureIndicator.getHeight() / 2;
        temperatureIndicator.parent.localToGlobal(p, p);
      }

      this.finger.parent.globalToLocal(p, p);
      // A moved target resets lastChangeTime, which restarts the finger cycle at t = 0.
      if (lastX != p.x) {
        lastX = p.x;
        lastChangeTime = System.currentTimeMillis();
      }
      startY = p.y;
      // The slide ends two finger heights above the top of the finger's parent.
      targetY = -this.finger.getHeight() * 2;
      updateFingerAnimation();
    } else if (this.state == STATE_COLLAPSED) {
      // When collapsed, the finger sits centred 2 scaled units below the indicator's bottom edge.
      // validate runs first so the indicator's size is current.
      temperatureIndicator.validate();
      Point p = new Point(temperatureIndicator.getX() + temperatureIndicator.getWidth() / 2,
        temperatureIndicator.getY() + temperatureIndicator.getHeight() + scale * 2);
      temperatureIndicator.parent.localToGlobal(p, p);
      this.finger.parent.globalToLocal(p, p);
      finger.setX(p.x);
      finger.setY(p.y);
    }

    if (hintLabel != null) {
      hintLabel.apply();
      // The maximum width is the smaller of the stage width minus 10 units and 300 units; for
      // example, scale 2 on a 400-wide stage gives min(380, 600) = 380. The second apply measures
      // the label at that width.
      hintLabel.getTextField().setMaxWidth(Math.min(stage.getWidth() - 10 * scale, 300 * scale));
      hintLabel.invalidate();
      hintLabel.apply();
      int x = (int) (stage.getWidth() / 2 - hintLabel.getWidth() / 2);
      Control control = view.getHud();
      // The label sits below the panel's current swipe position plus the HUD height, or below the
      // time bar on landscape tablets. It then moves 25 units lower when expanded or 50 when
      // collapsed.
      int y = (int) (swipeController.getSwipeController().getPosition() + control.getHeight());

      if (DeviceFlags.isTablet && !portrait) {
        TimeBar bar = view.getTimeBarController().getTimeBar();
        y = (int) (bar.getY() + bar.getHeight() + 25 * scale);
      }
      y += this.state == STATE_EXPANDED ? 25 * scale : 50 * scale;
      this.hintLabel.setX(x);
      this.hintLabel.setY(y);

      closeButton.apply();
      // The close button is centred on the label's top-right corner.
      closeButton.setX(x + hintLabel.getWidth() - closeButton.getWidth() / 2);
      closeButton.setY(y - closeButton.getHeight() / 2);
    }
  }

  /**
   * Moves the finger along a 2-second cycle timed from lastChangeTime and nudges the panel to
   * match. It does nothing while the finger is hidden.
   */
  private void updateFingerAnimation() {
    UiManager uiManager = this.app.getView().getStage().getUiManager();
    float sk = uiManager.getScale();

    long time = System.currentTimeMillis() - lastChangeTime;
    float x;
    float y;

    if (finger.isVisible()) {
      // 2 second cycle: finger presses down, then slides from startY to targetY
      float t = Math.abs(time % 2000f / 2000f);
      float fsk = 1.3f;

      x = lastX;
      // For example, from t = 0 to 0.2 the finger holds at startY with scale 1.3. At t = 0.3 it
      // has shrunk to 1.15 as a press, and from 0.4 an accelerating slide covers the rest at scale
      // 1.
      if (t < .2) {
        y = startY;
      } else if (t < .4) {
        y = startY;
        fsk = 1.3f - (t - .2f) * .3f / .2f;
      } else {
        float v = interpolator.getInterpolation((t - .4f) / .6f);
        y = startY + (targetY - startY) * v;
        fsk = 1;
      }

      finger.setX(x);
      finger.setY(y);
      finger.setScaleX(baseScale * fsk * sk);
      finger.setScaleY(baseScale * fsk * sk);

      y = 1;
      if (t > .4 && t < 1) {
        y = (t - .4f) / .6f;
      }
      // y ramps from 0 to 1 over the slide, so the range (abs(y − 0.5) − 0.5)·75·sk is 0 at both
      // ends and −37.5·sk halfway. That dip and return mimics a drag on the panel.
      this.swipeController.getSwipeController().setSwipeRange((Math.abs(y - .5f) - .5f) * 75 * sk);
    }
  }

  private void updateHint() {
    String text = state == STATE_EXPANDED ? RtlConfig.translate("To hide weather information, drag it upwards") : RtlConfig.translate("Tap the temperature to reveal weather information");
    this.hintLabel.setText(text);
  }

  private void updateFingerVisibility() {
    if (this.finger == null) {
      return;
    }
    // The finger is hidden while the panel is being swiped. Any change restarts its cycle, and
    // hiding it while collapsed resets the pulsed folder alpha to 1.
    boolean visible = !swipeController.isSwiping();
    if (finger.isVisible() == visible) {
      return;
    }
    lastChangeTime = System.currentTimeMillis();
    this.finger.setVisible(visible);
    if (this.state == STATE_COLLAPSED && !visible) {
      inspectorFolder.setAlpha(1);
    }
  }

  public void finish() {
    // Disposes only once, so repeated calls do nothing.
    if (!disposed) {
      dispose();
    }
  }

  public void setInitialMode(int mode) {
    if (this.mode == mode) {
      return;
    }
    this.mode = mode;
  }

  private EventDispatcher inspectorActionListener = new EventDispatcher<Event>() {
    @Override
    public void onEvent(Event event) {
      // Tapping the indicator after the user has collapsed a panel that began expanded removes the
      // hint for good.
      if (state == STATE_COLLAPSED && previousState == STATE_EXPANDED && hintLabel != null) {
        hintLabel.parent.removeChild(hintLabel);
        hintLabel = null;
      }
    }
  };

  public void start() {
    // A second call only logs a warning and then proceeds, adding the listeners again.
    if (started) {
      Logger.warn("TutorialHudSwipeController.start() for the second time");
    }
    started = true;

    Analytics.logEvent("tut_hud_swipe_start", null);
    ViewController holder = this.app.getView();
    HudScreen hudScreen = holder.getHud();
    UiManager uiManager = holder.getStage().getUiManager();
    float scale = uiManager.getScale();
    disposed = false;

    swipeController = hudScreen.getHud();
    swipeController.swipeStartSignal.add(pressedListener);
    swipeController.swipeEndSignal.add(swipeListener);

    InspectorFolderController dcontroller = hudScreen.getInspectorFolderController();

    this.temperatureIndicator = dcontroller.getTemperatureIndicator();
    this.inspector = dcontroller.getPanel();
    this.inspectorFolder = dcontroller.getInspectorFolder();
    this.temperatureIndicator.onAction.add(inspectorActionListener);

    this.timeBar = hudScreen.getTimeBarController().getTimeBar();
    this.baseScale = UiScale.getScale();

    // The tutorial result is cast to a texture atlas, which must contain a finger sprite.
    finger = ((TextureAtlas) app.getTutorialResult()).createSprite("finger");
    finger.setPivotX(72);
    finger.setPivotY(0);
    finger.setScaleX(baseScale * scale);
    finger.setScaleY(baseScale * scale);

    hudScreen.addChild(finger);

    GlButton hintLabel = new GlButton();
    hintLabel.setAlphaKey("alpha");
    hintLabel.setColorKey("color");
    hintLabel.setEnabled(false);
    hintLabel.setFontStyle(uiManager.getTheme().getMediumFontStyle());
    hintLabel.setHudReadConflict(hudScreen.readConflict());
    this.hintLabel = hintLabel;
    hudScreen.addChild(hintLabel);

    GlButton closeButton = new GlButton();
    closeButton.name = "close-button";
    closeButton.init();
    closeButton.setMinTouchWidth(scale * 50);
    closeButton.setMinTouchHeight(scale * 50);

    this.closeButton = closeButton;
    hudScreen.addChild(closeButton);
    closeButton.setVisible(false);

    closeButton.onAction.add(closeListener);

    // In default mode with the panel already open, the close-button countdown starts now.
    if (this.mode == MODE_DEFAULT && this.swipeController.isOpen()) {
      hideCountdownMs = SHOW_DELAY_MS;
    }
    hudScreen.getOnAfterLayout().add(afterLayoutListener);

    this.state = STATE_EXPANDED;
    // Swipe-down mode with an open panel is reported as an error but still starts collapsed.
    if (!swipeController.isOpen() || this.mode == MODE_SWIPE_DOWN) {
      if (this.swipeController.isOpen()) {
        ErrorReporter.report(new IllegalStateException("Hud is expanded, but SWIPE_DOWN mode requested"));
      }
      this.state = STATE_COLLAPSED;
    }
    this.previousState = this.state;

    updateHint();
    lastChangeTime = System.currentTimeMillis();

    this.ticker = hudScreen.getLandscapeContext().ticker;
    ticker.onTick.add(this.tickListener);
    // Called directly so that visibility and placement match the starting state before the first
    // tick or layout event.
    updateFingerVisibility();
    updatePosition();
  }
}
