/*
 * Shows the pressure reading with a trend arrow whose tilt and colour grow with the rate of
 * change. The view is built once in doAttach, with text and arrow side by side in a two-column
 * layout. update refreshes the text, arrow direction and colours from the host's moment weather.
 */
package yo.lib.gl.ui.inspector.phone;

import platform.Logger;

import app.font.TextLabel;

import rs.lib.gl.ui.Container;
import rs.lib.mp.pixi.Image;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Stage;
import rs.lib.mp.pixi.Texture;

import layout.PageLayout;
import yo.lib.gl.ui.ArrowControl;
import yo.lib.mp.gl.core.CoreStage;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherUtil;
import yo.lib.mp.model.weather.part.Pressure;
import locale.RtlConfig;

public class PressurePart extends PhoneInspectorPart {
    public static float RISING = .23333333f;
    public static float RISING_RAPIDLY = 2 / 3f;
    public static float ANGLE_RISING = 25;
    public static float ANGLE_RISING_RAPIDLY = 70;
    private int myArrowColor = 0xffffff;
    private float myArrowAlpha = 1;
    private Container myContainer;
    private TextLabel myTxt;
    private ArrowControl myArrow;

    /**
     * Returns degrees: |trend| above RISING_RAPIDLY gives 70, above RISING 25, else 0; a rising
     * trend negates it, then 90 is subtracted. Trend 0.5 gives 25, then -25, then -115; trend -1
     * gives 70, then -20; NaN is logged and returned.
     */
    public static float findArrowAngle(float trend) {
        float angle;

        if (Float.isNaN(trend)) {
            Logger.warn("PressureArrow, trend is Float.NaN, trend=" + trend);
            return Float.NaN;
        } else {
            float absTrend = Math.abs(trend);
            if (absTrend > RISING_RAPIDLY) {
                angle = ANGLE_RISING_RAPIDLY;
            } else if (absTrend > RISING) {
                angle = ANGLE_RISING;
            } else {
                angle = 0;
            }
            if (trend > 0) angle = -angle;
            angle -= 90;
            return angle;
        }
    }

    private void updateColor() {
        myTxt.setColor(myHost.getTextColor());
        myTxt.setAlpha(myHost.getTextAlpha());

        myArrow.getImage().setColor(myArrowColor);
        // Arrow alpha is multiplied by the host's text alpha, so the host's text alpha also dims
        // the arrow.
        myArrow.getImage().setAlpha(myArrowAlpha * myHost.getTextAlpha());

    }

    @Override
    public void doAttach() {
        // doDetach keeps the views, so a re-attach reuses them.
        if (myContainer != null) return;

        float uiScale = Stage.Companion.getInstance().getUiManager().getScale();
        PageLayout layout = new PageLayout();
        layout.setColumns(2);
        myContainer = new Container(layout);
        myContainer.name = "pressure";

        Texture arrowTexture = CoreStage.getThreadInstance().uiAtlas.getTexture("arrow1");
        arrowTexture.setFiltering(2);

        myTxt = myHost.createSimpleTextField("[pressure]");
        myContainer.addChild(myTxt);

        myArrow = new ArrowControl(new Image(arrowTexture));
        myArrow.setPivotX(-2.5f * uiScale);
        myArrow.setPivotY(-2.5f * uiScale);
        myContainer.addChild(myArrow);
    }

    @Override
    public void doDetach() {
    }

    @Override
    public DisplayObject getView() {
        return myContainer;
    }

    @Override
    public void onSchemeChange() {
        updateColor();
    }

    @Override
    public void update() {
        MomentWeather momentWeather = myHost.getMomentModel().weather;
        Pressure pressure = momentWeather.pressure;

        String text = RtlConfig.localize("Pressure") + " ";

        boolean arrowing = false;

        // Without usable data the arrow keeps the host's colour and alpha; with data its alpha
        // starts at 1, and a rapid trend switches it to a fixed colour at alpha 0.7.
        myArrowColor = myHost.getTextColor();
        myArrowAlpha = myHost.getTextAlpha();
        if (pressure.error == null && momentWeather.have) {
            text += WeatherUtil.formatPressureValue(momentWeather);
            myArrowAlpha = 1;

            float trend = pressure.trend;
            if (!Float.isNaN(trend)) {
                arrowing = true;
                if (Math.abs(trend) > RISING_RAPIDLY) {
                    myArrowColor = 0xfc5052;
                    myArrowAlpha = .7f;
                }
                float a = findArrowAngle(trend);
                float angle = (float) (a * Math.PI / 180);
                myArrow.setDirection(angle);
            }
        } else {
            text += "?";
        }
        myTxt.setText(text);
        // The arrow shows only when data is present and the trend is a number.
        myArrow.setVisible(arrowing);

        updateColor();

        myContainer.invalidate();
    }
}
