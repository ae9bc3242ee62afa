/*
 * Offers a flexible in-app update once per remote release. needUpdate checks the API level, the
 * remote new-release flag and the last offered version code kept in prefs. onLaunch opens an
 * update session whose callback records the offered code and finishes the guide.
 */
package app.guide;

import android.os.Build;

import platform.Logger;

import config.RemoteConfig;

import app.core.YoHost;

import rs.lib.mp.RsError;

import settings.Prefs;

public class FlexibleUpdateGuide extends TimedPromo {
  public FlexibleUpdateGuide(GuideController guideController) {
    super(guideController);
  }

  private void onUpdateSessionResult(RsError result) {
    Logger.log("FlexibleAppUpdateGuide.UpdateSessionCallback(), error=" + result + ", myIsCancelled=" + isCancelled);
    // The code is stored whatever the result, so a failed or declined session still counts as
    // offered for this release.
    Prefs.AppUpdate.setLastOfferVersionCode(YoHost.getInstance().getRemoteConfig().getReleaseVersionCode());
    if (this.isCancelled) {
      return;
    }
    this.finish();
  }

  public static boolean needUpdate() {
    if (Build.VERSION.SDK_INT < 21) {
      return false;
    }
    RemoteConfig remoteConfig = YoHost.getInstance().getRemoteConfig();
    Logger.log("FlexibleAppUpdateGuide.need(), remoteConfig.isNewReleaseAvailable()=" + remoteConfig.isNewReleaseAvailable() + ", release_version_code=" + remoteConfig.getReleaseVersionCode());
    if (!remoteConfig.isNewReleaseAvailable()) {
      return false;
    }
    long offerVersionCode = remoteConfig.getReleaseVersionCode();
    long lastOfferVersionCode = Prefs.AppUpdate.getLastOfferVersionCode();
    Logger.log("FlexibleAppUpdateGuide.need(), lastOfferVersionCode=" + lastOfferVersionCode);
    // For example, a stored 120 with a remote 120 gives false, while a remote 121 makes it true
    // again.
    if (lastOfferVersionCode == offerVersionCode) {
      return false;
    }
    return true;
  }

  @Override
  protected void onLaunch() {
    getHost()
      .getAppUpdateController()
      .startUpdateSession(
        0,
        this::onUpdateSessionResult);
  }
}
