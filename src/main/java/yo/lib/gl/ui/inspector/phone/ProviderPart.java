/*
 * Shows which station or weather provider supplies the current weather as one tappable button, and
 * opens the provider's link when it is pressed. The button is built once in the constructor.
 * doAttach applies the host's small font and subscribes the press handler, and doDetach removes
 * it. Each update reads the host's moment model, picks the label text, enables the button only
 * when a link URL exists and sets the antenna icon.
 */
package yo.lib.gl.ui.inspector.phone;

import c6.IntentLauncher;

import platform.Platform;

import rs.lib.gl.ui.Button;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.Texture;

import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.location.StationInfo;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherManager;
import yo.lib.mp.model.weather.part.WeatherLink;

import locale.RtlConfig;

public class ProviderPart extends PhoneInspectorPart {

   private Button myButton;

   /**
    * The press handler does nothing while the host is not interactive or the weather has no link.
    * Otherwise it reads the URL at once and leaves the opening to the main thread.
    */
   private EventDispatcher<Event> onAction = e -> {
      if (!myHost.isInteractive()) return;
      WeatherLink link = myHost.getMomentModel().weather.link;
      if (link == null) return;

      String url = link.getUrl();
      // The posted callback returns a value, hence the null. The URL string was captured before
      // posting, so the page that opens is fixed at press time.
      Platform.getInstance().getMainThread().post(() -> {
         IntentLauncher.openUrl(url);
         return null;
      });
   };
   private Texture myAntennaImage;
   private Texture myWundergroundImage;

   public ProviderPart() {
      // Padding and minimum touch height follow the UI scale. At scale 2 the padding is 2 on each
      // side and the touch target is 100 tall, while minimum width and height stay 0.
      float scale = Stage.Companion.getInstance().getUiManager().getScale();
      myButton = new Button();
      myButton.name = "yo-transparent-button";
      myButton.init();
      myButton.autoSize = true;
      myButton.setLayout(Button.LAYOUT_HORIZONTAL);
      myButton.setPressedEffect("alpha");
      myButton.setHoverEffect("color");
      float padding = 1.0f * scale;
      myButton.setPaddingTop(padding);
      myButton.setPaddingBottom(padding);
      myButton.setPaddingLeft(padding);
      myButton.setPaddingRight(padding);
      myButton.setMinHeight(0);
      myButton.setMinWidth(0);
      myButton.setMinTouchHeight(scale * 50);
   }

   /**
    * Fetches the antenna texture from the UI atlas on first call and caches it in the field, so
    * later updates reuse it.
    */
   private Texture requestAntennaImage() {
      if (myAntennaImage == null) {
         myAntennaImage = CoreStage.getThreadInstance().uiAtlas.getTexture("antenna");
         myAntennaImage.setFiltering(2);
      }
      return myAntennaImage;
   }

   private Texture requestWundergroundImage() {
      if (myWundergroundImage == null) {
         myWundergroundImage = CoreStage.getThreadInstance().uiAtlas.getTexture("wunderground_logo");
         myWundergroundImage.setKeepAspectRatio(true);
         myWundergroundImage.setFiltering(2);
      }
      return myWundergroundImage;
   }

   private void setImage(Texture image) {
      myButton.setImage(null);
      if (image == null) return;

      myButton.setImage(image);
      myButton.validate();
   }

   @Override
   public void doAttach() {
      myButton.setFontStyle(myHost.smallFontStyle);
      myButton.getEventDispatcher().addEventListener(onAction);
   }

   @Override
   public void doDetach() {
      myButton.getEventDispatcher().removeEventListener(onAction);
   }

   @Override
   public void update() {
      MomentModel momentModel = myHost.getMomentModel();
      MomentWeather weather = momentModel.weather;
      StationInfo station = momentModel.location.resolveCityInfo().getStationInfo();
      String providerId = weather.providerId;
      String url = weather.link != null ? weather.link.getUrl() : null;
      myButton.setEnabled(url != null);
      String provider;
      // The station name is used only when weather is not substituted. With no station but a
      // providerId, the short provider name is shown; with neither, the localized "Unknown" is
      // shown.
      if (station != null && !weather.isSubstituted()) {
         provider = station.getName();
      } else if (providerId != null) {
         provider = WeatherManager.getShortProviderName(providerId);
      } else {
         provider = null;
      }
      if (provider == null) {
         provider = RtlConfig.localize("Unknown");
      }
      myButton.getLabel().setText(provider);
      Texture image = requestAntennaImage();
      myButton.setImage(image);
      myButton.validate();
   }

   @Override
   public DisplayObject getView() {
      return myButton;
   }
}
