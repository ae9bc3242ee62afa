/*
 * Binds the header's right button to the overflow menu, as the existing comment says. attach
 * configures the button and registers two listeners. On the first stage addition the button may
 * start highlighting, and each tap stops any highlight, then on the main thread opens the menu and
 * records the promotion as seen. dispose undoes the listeners and must follow attach, since it
 * dereferences and then clears the button.
 */
package app.landscape;

import app.core.YoHost;
import app.landscape.organizer.MainFragment;
import options.GeneralOptions;
import options.PromotionOptions;
import platform.Logger;
import platform.Platform;
import config.RemoteConfig;
import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.AlphaSkin;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.pixi.Sprite;
import rs.lib.mp.pixi.TextureAtlas;
import common.BuildConfig;
import core.DebugLog;
import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.YoModel;

/**
 * Turns the header's right button into the overflow menu button. It highlights the button for an
 * unseen promotion and opens the overflow menu on tap.
 */
public class OverflowMenuController {
	private HeaderController host;
	private Button button;
	private boolean disposed;
	private EventDispatcher<Event> addedToStageListener = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event e) {
			// The listener removes itself, so the highlight decision runs only on the first stage
			// addition.
			button.getOnAddedToStage().remove(addedToStageListener);
			
			// highlight
			RemoteConfig remoteConfig = YoHost.getInstance().getRemoteConfig();
			boolean seen = remoteConfig.isEnabled() ? PromotionOptions.isSeen(remoteConfig.getId()) : false;
			boolean highlightEnabled = GeneralOptions.isMenuHighlightEnabled();
			// Highlighting requires all of: a free license, the highlight option enabled and
			// pending, an enabled remote config, and a promotion id not yet seen.
			boolean highlight = YoModel.INSTANCE.getLicenseManager().isFree() && highlightEnabled && GeneralOptions.isMenuHighlightPending() && remoteConfig.isEnabled() && !seen;
			if (highlight) {
				((AlphaSkin)button.getDefaultSkin()).startHighlight();
			}
		}
	};
	
	private EventDispatcher<Event> skinReadyListener = new EventDispatcher<Event>() {
		@Override
		public void onEvent(Event e) {
			AlphaSkin skin = (AlphaSkin)button.getDefaultSkin();
			
			if (skin.isHighlighted()) {
				skin.stopHighlight();
			}
			
			// Opening is posted to the main thread; the disposed flag stops it if the controller
			// was disposed in the meantime.
			Platform.getInstance().getMainThread().post(()->{
				if (disposed) return null;
				MainFragment fragment = (MainFragment)host.getApp().getFragment();
				if (fragment == null) {
					throw new IllegalStateException("fragment is null, app.isDisposing()=" + host.getApp().isDisposing());
				}
				
				fragment.getOverflowMenuController().open();
				
				// mark the promotion as seen
				RemoteConfig remoteConfig = YoHost.getInstance().getRemoteConfig();
				String id = remoteConfig.getId();
				boolean highlight = false;
				// The promotion is marked seen only for free users, with the config enabled and
				// the id not yet seen.
				if (YoModel.isFree()) {
					highlight = remoteConfig.isEnabled() && !PromotionOptions.isSeen(id);
				}
				if (highlight) {
					PromotionOptions.setSeen(id);
				}
				return null;
		    });
		}
	};

	public OverflowMenuController(HeaderController host) {
		this.host = host;
	}
	
	public void dispose() {
		disposed = true;
		// The highlight is stopped only while the button is on a stage.
		if(button.getStage() != null) {
			AlphaSkin btnSkin = (AlphaSkin)this.button.getDefaultSkin();
			if(btnSkin.isHighlighted()) {
				try {
					btnSkin.stopHighlight();
				} catch (Exception e) {
					String reason = "Unexpected crash, cause...\n" + DebugLog.getStackTrace(e);
					// Debug builds turn a failure into a crash; other builds only log it, and
					// cleanup carries on.
					if (BuildConfig.isDebug) {
						throw new RuntimeException(reason);
					}
					Logger.warn(reason);
				}
				
			}
		}
		button.onAction.remove(skinReadyListener);
		button.getOnAddedToStage().remove(addedToStageListener);
		button = null;
	}

	public void attach() {
		float dd = this.host.getApp().getView().getStage().getUiManager().getDensity();
		TextureAtlas atlas = CoreStage.getThreadInstance().uiAtlas;

		button = this.host.getHeader().rightButton;
		// Role 2 hides the button, though its listeners are still registered below.
		if (host.getApp().getRole() == 2) {
			button.setVisible(false);
		}
		// Padding is given in dp and converted to pixels with the density.
		button.setPaddingLeft(this.host.buttonPadding * dd);
		button.setPaddingRight(this.host.buttonPadding * dd);

		button.setWidth(this.host.getHeader().buttonSize);
		button.setIcon(new Sprite(atlas.getTexture("ic_more_vert_white_24dp")));
		button.setAlphaKey("alpha");

		button.onAction.add(skinReadyListener);
		button.getOnAddedToStage().add(addedToStageListener);
 
	}
	
}
