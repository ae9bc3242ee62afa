/*
 * Returns the finger sprite's base scale: 0.35, or 0.525 on tablets.
 */
package app.guide;

import device.DeviceFlags;

public class UiScale {
  public static float getScale() {
    float scale = 0.35f;
    if (DeviceFlags.isTablet) {
      scale *= 1.5f;
    }
    return scale;
  }
}
