/*
 * Fills the inspector base with one page: a temperature label with a description label under it.
 * Both labels are created in doInit from the font styles, which must be set before init. update
 * rewrites both texts from the moment model and restyles them; it runs when the inspector joins
 * the stage and on each model change while it stays there. doLayout stacks the labels with a
 * scaled gap and sizes the skin and the inspector to fit them.
 */
package yo.lib.gl.ui.inspector.classic;

import app.font.TextLabel;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import text.FontStyle;
import yo.lib.gl.ui.TimeLabel;
import yo.lib.gl.ui.inspector.Inspector;
import yo.lib.mp.model.location.moment.MomentModel;
import yo.lib.mp.model.weather.WeatherUtil;

/**
 * The large-screen inspector: one page with the temperature and, below it, the weather description.
 */
public class ClassicInspector extends Inspector {
    public FontStyle fontStyle;
    public FontStyle smallFontStyle;
    public FontStyle temperatureFontStyle;
    private TextLabel myTemperatureTxt;
    private TextLabel myDescriptionTxt;
    private final EventListener<Event> onMomentModelChange = e -> update();

    public ClassicInspector(MomentModel momentModel) {
        super(momentModel);
        name = "ClassicInspector";
    }

    private void update() {
        // The labels exist only after doInit, so an update before then does nothing.
        if (myTemperatureTxt == null) return;
        myTemperatureTxt.setText(WeatherUtil.formatTemperature(myMomentModel.weather, false, false));
        String description = myMomentModel.weather.description;
        // A null description is replaced by an empty string.
        myDescriptionTxt.setText(description != null ? description : "");
        doSchemeChange();
        invalidate();
    }

    @Override
    protected TextLabel doGetTemperatureTxt() {
        return myTemperatureTxt;
    }

    @Override
    protected TimeLabel doGetTimeLabel() {
        return null;
    }

    @Override
    protected void doSchemeChange() {
        // Both labels and a stage are needed, because colour and alpha are read from the stage's
        // UI manager.
        if (myTemperatureTxt == null || getStage() == null) return;
        for (TextLabel t : new TextLabel[]{myTemperatureTxt, myDescriptionTxt}) {
            t.setColor(getTextColor());
            t.setAlpha(getTextAlpha());
        }
    }

    @Override
    protected void doInit() {
        super.doInit();
        myTemperatureTxt = new TextLabel(temperatureFontStyle);
        myDescriptionTxt = new TextLabel(fontStyle);
        addChild(myTemperatureTxt);
        addChild(myDescriptionTxt);
    }

    @Override
    protected void doLayout() {
        if (myTemperatureTxt == null || getStage() == null) return;
        // The 8-unit margin scales with the UI. At scale 2 it is 16, so both labels start at x 16,
        // the temperature at y 16, and the width is the wider label plus 32.
        float gap = 8 * getStage().getUiManager().getScale();
        myTemperatureTxt.setX(gap);
        myTemperatureTxt.setY(gap);
        myDescriptionTxt.setX(gap);
        myDescriptionTxt.setY(myTemperatureTxt.getY() + myTemperatureTxt.getHeight() + gap);
        float w = Math.max(myTemperatureTxt.getWidth(), myDescriptionTxt.getWidth()) + 2 * gap;
        float h = myDescriptionTxt.getY() + myDescriptionTxt.getHeight() + gap;
        if (skin != null) skin.setSize(w, h);
        setSizeInternal(w, h, false);
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        myMomentModel.onChange.add(onMomentModelChange);
        update();
    }

    @Override
    protected void doStageRemoved() {
        myMomentModel.onChange.remove(onMomentModelChange);
        super.doStageRemoved();
    }
}
